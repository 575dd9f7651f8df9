package com.evrovia.allpointsrewards.view.registrationScreen

/** The login screen's result; the ordinal is the activity result code. */
enum class LoginResult { Canceled, LoggedIn }
