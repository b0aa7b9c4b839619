package com.dradavex.miraplace.model

/** The response of CRS user_car_set and MIRA_member: a message string. */
typealias CRSMessageResponse = String
