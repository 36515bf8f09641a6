#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, test-only ones into
# target/test-classes), packages the app's and the AARs' resources with aapt v1
# into target/resources.ap_, generates the libraries' R classes, and writes the
# test_config.properties through which Robolectric finds manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/r"
RES="$T/aar-res"
STAMP="$T/aar/.unpacked"
mkdir -p "$T/classes" "$T/test-classes" "$GEN"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

packages=()
res_args=()
if [ ! -f "$STAMP" ] || [ ! -d "$RES" ] || [ ! -f "$T/classes/androidx/activity/ComponentActivity.class" ]; then
  rm -rf "$RES"; mkdir -p "$RES"
  for aar in "$T"/aar/main/*.aar; do
    unpack_classes "$aar" "$T/classes"
  done
  for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
  done
  for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1 || unzip -l "$aar" R.txt >/dev/null 2>&1; then
      mkdir -p "$RES/$name"
      unzip -q -o "$aar" 'res/*' R.txt AndroidManifest.xml -d "$RES/$name" 2>/dev/null || true
    fi
  done
  # aapt v1 does not know aapt2's <id name=".."/> nor API 31's android:lStar.
  find "$RES" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d' -e 's# android:lStar="[^"]*"##g'
  touch "$STAMP"
fi
for dir in "$RES"/*; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -m -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
# The app's own R.java is hand-written (src/main/java); public.xml pins its ids.
rm -f "$GEN/br/com/drarenex/totem/R.java"
# androidx.core reads Foo_android_lStar; give it the index of Foo_lStar.
grep -rl '_lStar' "$GEN" | xargs -r sed -i -E \
  's#^(\s*)public static (final )?int ([A-Za-z0-9_]+)_lStar\s*=\s*([0-9]+);#&\n\1public static \2int \3_android_lStar = \4;#'

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=br.com.drarenex.totem
PROPS
