package com.mm.neopanicguard.neopg.registrationv2.journeybt

private const val ARG_PARAM_IS_START_POINT = "isStartPoint"
