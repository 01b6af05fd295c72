#!/usr/bin/env bash
# Called by the Maven build: unpacks the AARs that Maven copied to target/aar (their classes go to
# the class path) and links the app's, Capacitor's and the AARs' resources with Debian's aapt.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=()
mkdir -p target/classes target/test-classes target/gen target/assets
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  # androidx.test:monitor comes with Robolectric, for the tests alone.
  classes=target/classes; [[ $aar == */monitor-* ]] && classes=target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="..."/> tag.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
cp -r src/main/assets/. $cap/assets/. target/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages "$extra" -F target/resources.apk
