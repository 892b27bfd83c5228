#!/bin/bash
# Turns the AARs (copied to target/aar-files/ by maven-dependency-plugin) into
#  - their classes (classes.jar + libs/*.jar) in target/aar-classes, hard-linked afresh into
#    target/classes on every build (so kotlinc/kapt/javac/surefire see them, and kapt never sees
#    stale Hilt/Room output of an earlier build)
#  - one compiled resource APK (target/resources.apk) for Robolectric, built by aapt (v1) from the
#    app's res and assets + every AAR's res, and R.java for the app package and every AAR package
#    (same ids, non-final) in target/generated-sources/r
set -euo pipefail
# usage: aars.sh [--prepare] BASEDIR TARGETDIR [aapt] [framework-res.apk]
if [ "$1" = "--prepare" ]; then
  # run before maven-dependency-plugin copies the AARs: forget AARs of an older dependency list
  B=$2; T=$3
  if [ ! -f "$T/aars/.done" ] || [ "$B/pom.xml" -nt "$T/aars/.done" ]; then rm -rf "$T/aar-files" "$T/aars/.done"; fi
  exit 0
fi
B=$1; T=$2; AAPT=${3:-aapt}; FW=${4:-/usr/share/android-framework-res/framework-res.apk}
A=$T/aars
stamp=$A/.done
fresh_classes() { rm -rf "$T/classes"; cp -al "$T/aar-classes" "$T/classes" 2>/dev/null || cp -R "$T/aar-classes" "$T/classes"; }
if [ -f "$stamp" ] && [ -z "$(find "$B/pom.xml" "$B/tools/aars.sh" "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" "$T/aar-files" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  fresh_classes; echo "aars.sh: resources up to date"; exit 0
fi
rm -rf "$A" "$T/aar-classes"; mkdir -p "$A" "$T/aar-classes"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); unzip -qo "$f" -d "$A/$n"; done
pkgs=(); sargs=()
for d in "$A"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/aar-classes" || [ $? -le 1 ]; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 vs. AARs made by AGP 8 / aapt2:
    #  - framework-res of API 29 (Debian's android-framework-res) lacks android:lStar (API 31): drop it
    #  - aapt v1 does not know the <id name="x"/> shorthand: write <item type="id" name="x"/>
    { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i -E \
        -e '/<attr name="android:lStar" *\/>/d' -e 's/ android:lStar="[^"]*"//g' \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
    sargs+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.syterex.app$' | paste -sd:)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" -S "$B/src/main/res" -A "$B/src/main/assets" "${sargs[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.apk"
# androidx.core's code reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to
# the index of core's own app:lStar attribute, else ContextCompat.getColorStateList(<selector>) dies
# with NoSuchFieldError
grep -rl 'int ColorStateListItem_lStar' "$T/generated-sources/r" | xargs -r sed -i -E \
  's/^( *)public static int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/'
rm -f "$T/aar-classes/META-INF/MANIFEST.MF"
fresh_classes
touch "$stamp"
echo "aars.sh: $(ls -d "$A"/*/ | wc -l) AARs, $(( ${#sargs[@]} / 2 )) with resources, R for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
