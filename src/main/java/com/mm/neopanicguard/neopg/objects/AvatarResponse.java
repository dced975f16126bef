package com.mm.neopanicguard.neopg.objects;

/**
 * Reply to the avatar upload; the new image address comes in the inherited url.
 */
public class AvatarResponse extends DefaultJsonResponse {
}
