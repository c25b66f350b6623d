#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, merges their classes into target/classes,
# and compiles src/main/res with every AAR's res/ through Debian's aapt: R classes for the library
# packages, and the resource apk that Robolectric reads.
# usage: aapt.sh <basedir> <target-dir>
set -euo pipefail
base=$1; tgt=$2
FW=/usr/share/android-framework-res/framework-res.apk
work=$tgt/aapt-work; out=$tgt/generated-sources/r
rm -rf "$work" "$out"; mkdir -p "$work/res" "$out" "$tgt/aars" "$tgt/classes"

# 1. one folder per AAR (target/aars/NAME/); its classes go where Maven's class paths look
for f in "$tgt"/aar-files/*.aar; do
  d=$tgt/aars/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -n "$j" -d "$tgt/classes" || [ $? -eq 1 ]; fi  # 1: an empty jar
  done
done

# 2. Debian's framework-res.apk is API 29: a tiny "android" package adds the API 31 attr android:lStar
#    (0x01010647, as in android-all 15) that androidx.core's styleables use
mkdir -p "$work/ext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/ext/AndroidManifest.xml"
cat > "$work/ext/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M "$work/ext/AndroidManifest.xml" -S "$work/ext/res" -F "$work/android-ext.apk"

# 3. each AAR's res/, with the aapt2-only <id name="x"/> shorthand rewritten for aapt
S=(-S "$base/src/main/res"); P=""
for d in "$tgt"/aars/*/; do
  l=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$work/res/$l"
  find "$work/res/$l" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  S+=(-S "$work/res/$l")
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done

# 4. one aapt run: R for the library packages, and the resource apk
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I "$FW" -I "$work/android-ext.apk" "${S[@]}" --extra-packages "${P#:}" \
  -J "$out" -F "$tgt/resources.ap_" > "$work/aapt.log" 2>&1 || { cat "$work/aapt.log"; exit 1; }
# the source tree holds the R classes of these packages itself
rm -rf "$out/com/evvevel" "$out/androidx/recyclerview" "$out/androidx/swiperefreshlayout"
