#!/usr/bin/env bash
# Unpacks the AARs (Maven puts none on a class path): their classes go to target/classes (those
# only the tests use to target/test-classes). Debian's aapt makes R and the resources APK, and
# Robolectric's test_config.properties names them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() { # unpack AAR-FILE: once, into a folder beside it
  local dir=${1%.aar}
  [ -d "$dir" ] && return
  local tmp=$dir.tmp$$
  rm -rf "$tmp" && unzip -qo "$1" -d "$tmp" && { mv -T "$tmp" "$dir" 2>/dev/null || rm -rf "$tmp"; }
}
classes() { # classes AAR-FOLDER CLASS-FOLDER: once per class folder and AAR
  local stamp=$2/.aars/$(basename "$1")
  [ -f "$stamp" ] && return
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  mkdir -p "$2/.aars" && touch "$stamp"
}
res=(-S src/main/res)
extra=()
for file in $t/aars/*.aar; do
  unpack "$file"
  aar=${file%.aar}
  classes "$aar" $t/classes
  [ -d "$aar"/res ] && res+=(-S "$aar/res")
  if [ -s "$aar"/R.txt ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"/AndroidManifest.xml | head -n 1)")
  fi
done
for file in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$file")" ] && continue
  unpack "$file"
  classes "${file%.aar}" $t/test-classes
done
apk=$t/resources.ap_
if [ -f $apk ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $apk | head -n 1)" ]; then
  exit 0
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$framework" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F $apk.tmp$$
mv $apk.tmp$$ $apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.syribex.ben.atik
PROPS
