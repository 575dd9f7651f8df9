package com.evrovia.allpointsrewards.view.registrationScreen

/** The profile screen's result; the ordinal is the activity result code (Canceled = 0 = RESULT_CANCELED). */
enum class ResultCode { Canceled, SignedUp }
