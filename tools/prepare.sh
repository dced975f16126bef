#!/bin/bash
# Does, for the Maven build, what the Android Gradle plugin would do before compiling:
#  1. unpacks every AAR (target/aars) and puts its classes on the class path (target/classes);
#  2. links src/main/res with the AARs' resources through Debian's aapt: R for the app, for
#     com.mm.hollieguard and for each library package, and target/resources.ap_ for Robolectric;
#  3. writes BuildConfig;
#  4. copies src/main/java to target/src-main, less the files that left-out.txt lists;
#  5. writes Robolectric's test_config.properties.
set -euo pipefail
BASE=$(cd "$1" && pwd)
T=$BASE/target
EX=$T/aar
GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.mm.neopanicguard.neopg

ASSETS=$BASE/src/main/assets
[ -d "$ASSETS" ] || ASSETS=$T/assets
rm -rf "$EX" "$GEN" "$T/src-main"
mkdir -p "$EX" "$GEN" "$T/classes" "$T/test-classes" "$T/assets"

packages=""
resdirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$EX/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  case $name in androidx.test.*) out=$T/test-classes ;; esac  # test-scope AARs (Robolectric's)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ "$out" != "$T/classes" ]; then continue; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 is older than these resources: declare ids as items, let styleables reuse the
    # framework's attributes without a format, and let layouts name ids they don't declare.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*"[[:space:]]*\(name="android:\)/<attr \1/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    resdirs+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${resdirs[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F "$T/resources.ap_" \
  --extra-packages "${packages#:}:com.mm.hollieguard"

mkdir -p "$GEN/com/mm/neopanicguard/neopg"
cat > "$GEN/com/mm/neopanicguard/neopg/BuildConfig.java" <<'EOF'
package com.mm.neopanicguard.neopg;

/** Written by tools/prepare.sh. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mm.neopanicguard.neopg";
  public static final String[] SERVER_PREFIX = {""};
  /** The backend's root; the system property neopg.server_root points it elsewhere (the stub server). */
  public static final String SERVER_ROOT =
      System.getProperty("neopg.server_root", "https://" + SERVER_PREFIX[0] + "dalbedor.center/api/");
  /** Google's Maps web services (directions, places, geocoding); neopg.google_maps_root points it elsewhere. */
  public static final String GOOGLE_MAPS_ROOT =
      System.getProperty("neopg.google_maps_root", "https://maps.googleapis.com/maps/api/");
  /** Google's reCAPTCHA verification; neopg.recaptcha_root points it elsewhere. */
  public static final String RECAPTCHA_ROOT =
      System.getProperty("neopg.recaptcha_root", "https://www.google.com/recaptcha/api/");
  /** The weather service of the weather mask; neopg.weather_root points it elsewhere. */
  public static final String WEATHER_ROOT =
      System.getProperty("neopg.weather_root", "https://api.openweathermap.org/");
}
EOF

cp -r "$BASE/src/main/java" "$T/src-main"
if [ -f "$BASE/left-out.txt" ]; then
  awk '!/^[[:space:]]*#/ && NF {print $1}' "$BASE/left-out.txt" | while read -r f; do
    rm -f "$T/src-main/$f"
  done
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$APP_PACKAGE
EOF
