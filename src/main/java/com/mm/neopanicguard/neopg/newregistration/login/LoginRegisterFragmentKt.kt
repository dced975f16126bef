package com.mm.neopanicguard.neopg.newregistration.login
