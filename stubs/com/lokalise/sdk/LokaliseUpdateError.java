// Stand-in for the Lokalise SDK (not served by any registry): the reason an update failed. The
// local stand-in never fails an update, so callers only name this type.
package com.lokalise.sdk;

public enum LokaliseUpdateError {
}
