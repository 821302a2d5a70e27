#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, and links the app's, Capacitor's and the AARs' resources with aapt
# into R (target/gen) and target/res.apk, the resource apk that Robolectric reads.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
rm -rf aar-x && mkdir -p aar-x classes gen
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # Debian's aapt takes an id only as <item type="id">.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J gen -F res.apk
