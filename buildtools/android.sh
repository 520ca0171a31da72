#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for on this machine: the AARs' classes onto the
# class path, resources linked by Debian's aapt2 (R classes and the resource APK that Robolectric
# loads), view bindings and BuildConfig, and the native AES stand-in library from stubs/.
# Usage: android.sh <build dir> <api base url>
set -euo pipefail
out=$1
api=$2
fw=/usr/share/android-framework-res/framework-res.apk
res=$out/res-compiled
gen=$out/generated-sources/android
mkdir -p "$out/aars" "$out/classes" "$res" "$gen" "$out/native"

for a in "$out"/aar-files/*.aar; do
  n=$(basename "$a" .aar)
  [ -d "$out/aars/$n" ] || unzip -qo "$a" -d "$out/aars/$n"
done

# Each AAR once: classes.jar into the class path, res/ compiled.
for d in "$out"/aars/*/; do
  n=$(basename "$d")
  if [ -f "$d/classes.jar" ] && [ ! -f "$res/$n.classes" ]; then
    unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'
    touch "$res/$n.classes"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ ! -f "$res/$n.zip" ]; then
    aapt2 compile --dir "$d/res" -o "$res/$n.zip"
  fi
done


# framework-res.apk is API 29; androidx.core declares android:lStar (API 31). A one-attribute
# package "android" supplies it with the id it has in the SDK 35 framework.
if [ ! -f "$res/lstar.apk" ]; then
  mkdir -p "$out/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$out/lstar/res/values/public.xml"
  aapt package -x -f -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$res/lstar.apk"
fi

rm -f "$res/app.zip"
aapt2 compile --dir src/main/res -o "$res/app.zip"
libs=()
for z in "$res"/*.zip; do [ "$z" = "$res/app.zip" ] || libs+=(-R "$z"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out"/aars/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt2 link -o "$out/resources.ap_" -I "$fw" -I "$res/lstar.apk" --manifest src/main/AndroidManifest.xml \
  "${libs[@]}" "$res/app.zip" --auto-add-overlay --java "$gen" --extra-packages "$pkgs"

version=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
java buildtools/ViewBindings.java src/main/res/layout "$gen" com.lanviren.swkrylzj "$version" "$api"

if [ -f stubs/native/aes_whitebox.c ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/aes_whitebox.c -o "$out/native/libaes_whitebox.so"
fi
