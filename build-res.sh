#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin listed, puts their
# classes on the class path and links the app's and their resources with Debian's aapt into R and
# target/resources.ap_ for Robolectric.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=() pkgs=()

unpack() { # $1: list of AARs, $2: where their classes go
  local aar d jar
  for aar in $(tr ':' '\n' < "$1"); do
    d=$t/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue # the test list repeats the main one
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # what this aapt can't read: <id name/> in values, format on android: attrs, @id/ in others
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$t/aars.txt" "$t/classes"
unpack "$t/test-aars.txt" "$t/test-classes"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garralia.app
PROPS
