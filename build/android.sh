#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aar-files, merges their classes into target/classes (test AARs into target/test-classes),
# and runs Debian's aapt on src/main/res with every library's res, which writes R.java for the app's
# package and each library package, and target/resources.ap_ (assets included) that Robolectric reads.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/tmp"

if [ ! -e "$T/aar/.done" ] || [ pom.xml -nt "$T/aar/.done" ]; then
  rm -rf "$T/aar"
  for scope in main test; do
    for f in "$T/aar-files/$scope"/*.aar; do
      n=$(basename "$f" .aar)
      if [ "$scope" = test ] && [ -e "$T/aar-files/main/$n.aar" ]; then continue; fi
      mkdir -p "$T/aar/$scope/$n"
      unzip -qo "$f" -x '*/' -d "$T/aar/$scope/$n"
    done
  done
  # Old support-v4 first (without the media classes that AndroidX also has), then AndroidX and the
  # rest, so that AndroidX's copies of the shared classes win.
  for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    [ -d "$T/aar/$scope" ] || continue
    for d in "$T/aar/$scope"/com.android.support.* "$T/aar/$scope"/*; do
      [ -d "$d" ] || continue
      skip=(-x 'META-INF/*'); case "$d" in */com.android.support.*) skip+=('android/support/v4/media/*') ;; esac
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        # unzip exits 11 when an exclude pattern matches nothing
        if [ -f "$j" ]; then unzip -qqo "$j" "${skip[@]}" -d "$out" || [ $? = 11 ]; fi
      done
    done
  done
  touch "$T/aar/.done"
fi

res_args=(); pkgs=()
for d in "$T/aar/main"/*/; do
  if [ -d "$d/res" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

if [ ! -e "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml build/android.sh -newer "$T/resources.ap_" 2>/dev/null | head -1)" ] \
   || [ -z "$(find "$T/generated-sources/r" -name R.java | head -1)" ]; then
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
fi
