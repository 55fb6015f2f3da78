#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and builds the resource table with aapt.
# Maven cannot put an AAR on a class path, so each AAR's classes.jar (and libs/*.jar) is unzipped
# into target/classes (runtime AARs) or target/test-classes (test-only AARs). aapt then makes the
# R classes and target/resources.ap_ that Robolectric reads.
set -euo pipefail
FRAMEWORK="$1"
T="$2"
cd "$(dirname "$0")/.."
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/aapt
STAMP=$T/aar/.done
if [ ! -f $STAMP ] || [ -n "$(find pom.xml src/main/res src/main/AndroidManifest.xml -newer $STAMP 2>/dev/null | head -1)" ]; then
  RES_ARGS=()
  PKGS=()
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar-files/$scope/*.aar; do
      [ -e "$aar" ] || continue
      name=$(basename "$aar" .aar)
      dir=$T/aar/$name
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/MANIFEST.MF' 'module-info.class'
      for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -q -o "$lib" -d $out -x 'META-INF/MANIFEST.MF' 'module-info.class'; done
      if [ $scope = main ] && [ -d "$dir/res" ]; then
        # aapt (v1) does not read <id name=".."/> nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"/d' {} +
        RES_ARGS+=(-S "$dir/res")
      fi
      if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
        PKGS+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    done
  done
  rm -rf $T/generated-sources/aapt/*
  EXTRA=$(IFS=:; echo "${PKGS[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J $T/generated-sources/aapt -F $T/resources.ap_ --extra-packages "$EXTRA"
  # The checked-in R.java holds the app's ids (pinned by res/values/public.xml).
  if [ -f src/main/java/com/zalrinix/android/R.java ]; then
    rm -f $T/generated-sources/aapt/com/zalrinix/android/R.java
  fi
  touch $STAMP
fi
