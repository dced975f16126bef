/*
 * Declares an empty interface, so it defines no requests and nothing has to be implemented.
 */
package com.mm.neopanicguard.neopg.api

interface ServerApiRetrofit {
}
