package com.evrovia.allpointsrewards.view.registrationScreen

/** The registration gate's result; the ordinal is the activity result code. */
enum class RegistrationResult { Canceled, Skipped, Registered }
