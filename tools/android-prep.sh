#!/usr/bin/env bash
# Runs inside `mvn` (generate-sources, via maven-antrun-plugin) after maven-dependency-plugin
# copied the AARs of the build into target/aar/main (compile+runtime scope) and target/aar/test.
#  - explodes each AAR, puts its classes.jar (and libs/*.jar) classes into target/classes
#    (test-scope AARs into target/test-classes), since Maven puts no AAR on a class path;
#  - runs aapt (v1) over the app's res/ + every AAR's res/ against the Android 10 framework-res.apk:
#    R.java for the app (custom package) and for every AAR package -> target/generated-sources/aapt,
#    resource APK (with assets) -> target/aapt/resources.ap_;
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Usage: tools/android-prep.sh <R package> [build dir]   (run from the project base dir)
set -euo pipefail

R_PACKAGE=${1:?R package (e.g. com.norvavex.bronline)}
BUILD=$(cd "${2:-target}" && pwd)
BASE=$(pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
EXPLODED=$BUILD/aar/exploded
GEN=$BUILD/generated-sources/aapt
APK=$BUILD/aapt/resources.ap_

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN" "$BUILD/aapt"
mkdir -p "$EXPLODED" "$GEN" "$BUILD/aapt" "$BUILD/classes" "$BUILD/test-classes/com/android/tools"

res_args=()
r_packages=()

explode() { # <aar> <classes dir>
  local aar=$1 out=$2 dir jar
  dir=$EXPLODED/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ]; then
    # aapt2-only shorthand <id name="x"/> (lifecycle, savedstate, ...) -> aapt v1 syntax
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      's#<id[[:space:]]+name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then   # the library's code references <its package>.R
    r_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
}

shopt -s nullglob
for aar in "$BUILD"/aar/main/*.aar; do explode "$aar" "$BUILD/classes"; done
for aar in "$BUILD"/aar/test/*.aar; do explode "$aar" "$BUILD/test-classes"; done

extra=()
if [ ${#r_packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${r_packages[*]}")")
fi
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

aapt package -f --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -m -J "$GEN" --custom-package "$R_PACKAGE" "${extra[@]}" \
  -F "$APK"


cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$R_PACKAGE
PROPS
echo "android-prep: R packages: $R_PACKAGE ${r_packages[*]}"
