#!/bin/bash
# Android build steps that Maven has no plugin for here:
#  1. the classes.jar of every AAR dependency (copied to OUT/aar) onto the class paths
#     (unpacked into OUT/classes, which both the compile and the test class path hold);
#  2. manifest, res and assets packaged by Debian's aapt into OUT/resources.ap_,
#     the resource APK that Robolectric loads (src/test/resources/com/android/tools);
#  3. every id aapt gave checked against the given R.java: the build fails on a difference.
set -euo pipefail
shopt -s nullglob
OUT=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$OUT/classes" "$OUT/aar-jars"
for aar in "$OUT"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -f "$OUT/aar-jars/$name.jar" ]; then
    unzip -p "$aar" classes.jar > "$OUT/aar-jars/$name.jar"
    unzip -o -q "$OUT/aar-jars/$name.jar" -d "$OUT/classes" -x 'META-INF/*'
  fi
done

rm -rf "$OUT/aapt-r"
mkdir -p "$OUT/aapt-r"
aapt package -f -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" \
  -A "$BASE/src/main/assets" -I "$FRAMEWORK" -m -F "$OUT/resources.ap_" -J "$OUT/aapt-r"

python3 "$BASE/tools/check-ids.py" "$OUT/aapt-r/com/galdaro/smarthome/anypad/R.java" \
  "$BASE/src/main/java/com/galdaro/smarthome/anypad/R.java"
