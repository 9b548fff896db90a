#!/usr/bin/env bash
# Links the Android resources with Debian's aapt2 (run by build/prepare.sh, from the repo root):
#  1. a stable-ids file from src/main/java/ru/dorvolia/android/R.java, so every id keeps its value;
#  2. each AAR's res (target/aars/main) compiled once (cached), less what framework-res 29 lacks:
#     folders qualified -v30 and above, and android:lStar;
#  3. src/main/res compiled and linked with them into target/resources.apk, with an R.java per
#     package (the app's, ru.dorvolia.analytics', and each library's that has an R.txt) in
#     target/generated-sources/r;
#  4. target/classes/com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
W=$T/aapt2
FW=/usr/share/android-framework-res/framework-res.apk
PKG=ru.dorvolia.android
APP_ID=fund.dorvolia.medialib
mkdir -p $W/lib

# 1. "public static int NAME = DEC;" in "class TYPE" -> "PKG:TYPE/NAME = 0x7f......"; R's field
#    names of styles stand for names with dots (Theme_Dorvolia is Theme.Dorvolia).
awk -v pkg=$PKG '
  /static final class [a-z]+ / { type = $5 }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; value = $6; sub(/;$/, "", value)
    if (type == "style") gsub(/_/, ".", name)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, value
  }' src/main/java/ru/dorvolia/android/R.java > $W/stable-ids.txt

# 2. Libraries: lib/NAME.zip (compiled res, when the AAR has any) and lib/NAME.pkg (its package
#    when its R.txt names resources, else empty), both redone only when the AAR is newer.
for aar in $T/aars/main/*.aar; do
  n=$(basename "$aar" .aar)
  [ -f $W/lib/$n.pkg ] && [ $W/lib/$n.pkg -nt "$aar" ] && continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" AndroidManifest.xml 'R.txt' 'res/*' -d "$tmp" 2>/dev/null || true
  rm -f $W/lib/$n.zip
  if [ -d "$tmp/res" ]; then
    find "$tmp/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9][0-9])' -exec rm -rf {} +
    { grep -rlZ 'android:lStar' "$tmp/res" || true; } | xargs -0 -r sed -i \
      -e '/name="android:lStar"/d' -e 's/ *android:lStar="[^"]*"//g'
    aapt2 compile --dir "$tmp/res" -o $W/lib/$n.zip
  fi
  if [ -s "$tmp/R.txt" ]; then
    grep -m1 -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | cut -d'"' -f2
  fi > $W/lib/$n.pkg
  rm -rf "$tmp"
done
# Results of AARs no longer in target/aars/main are dropped.
for f in $W/lib/*.pkg; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .pkg)
  [ -f "$T/aars/main/$n.aar" ] || rm -f "$f" "$W/lib/$n.zip"
done

# 3. The app's resources, then the link.
rm -f $W/app.zip
aapt2 compile --dir src/main/res -o $W/app.zip
libs=()
for z in $W/lib/*.zip; do [ -e "$z" ] && libs+=(-R "$z"); done
extra=$(cat $W/lib/*.pkg | sort -u | grep -v "^$PKG\$" | paste -sd: -)
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
# The manifest keeps R's package; the linked one takes the applicationId, as an installed app's
# (its package name, and the FileProvider authorities built from it, are fund.dorvolia.medialib).
# <queries> (API 30) is unknown to this aapt2, hence a warning rather than an error.
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay --warn-manifest-validation \
  --rename-manifest-package $APP_ID \
  --stable-ids $W/stable-ids.txt --custom-package $PKG \
  --extra-packages "$extra:ru.dorvolia.analytics" --java $T/generated-sources/r \
  "${libs[@]}" $W/app.zip -o $T/resources.apk

# 4. Robolectric's configuration, on the class path.
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
