package com.mm.neopanicguard.neopg.registrationv2.tutorial
