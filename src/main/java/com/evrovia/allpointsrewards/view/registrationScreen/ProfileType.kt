package com.evrovia.allpointsrewards.view.registrationScreen

/** What the profile screen is for; its name is the "ProfileKey" extra. */
enum class ProfileType { SignUp, Edit }
