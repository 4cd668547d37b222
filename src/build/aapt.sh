#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied (target/aar-main, target/aar-test), puts their
# classes on the class path (target/classes, target/test-classes), runs Debian's aapt over the app's and
# the AARs' res/ (R.java for the app and each library, plus a resource APK), and writes the
# com/android/tools/test_config.properties that tells Robolectric where the manifest and the APK are.
# usage: aapt.sh <basedir> <build dir> <app package> <framework-res.apk>
set -euo pipefail
B=$1 T=$2 PKG=$3 FW=$4
for c in aapt unzip; do command -v $c >/dev/null || { echo "$c not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

unpack() {  # unpack <dir of copied .aar files> <classes dir>; prints the unpacked dirs
  local f d j
  for f in "$T/$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$T/$2"; fi
    done
    echo "$d"
  done
}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
all=$(unpack aar-main classes)
unpack aar-test test-classes >/dev/null

# The old support library (com.android.support.*, android.arch.*), which material-dialogs 0.9 is built on,
# gives classes only: its res/ redefine AndroidX attributes in other formats, which aapt refuses.
# Its R classes are still generated (from the AndroidX resources, which kept the names).
res=$(grep -v -e '/com\.android\.support\.' -e '/android\.arch\.' <<<"$all")
# aapt 1 knows no <id name="x"/> tag in values (AAPT2 does): write it as <item type="id" name="x"/>
for d in $res; do
  for v in "$d"/res/values*/*.xml; do [ -f "$v" ] && sed -i 's/<id name=/<item type="id" name=/g' "$v"; done
done
args=(-S "$B/src/main/res")          # -S order = priority: the app first
for d in $res; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
# an R class for each library whose R.txt is not empty, in its manifest's package
pkgs=$(for d in $all; do [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done | sort -u | grep -vx "$PKG" | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${args[@]}" \
  --extra-packages "$pkgs:com.telerik.widget.list:com.telerik.widget.feedback" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
