#!/usr/bin/env bash
# Build glue run by Maven in generate-sources (see pom.xml):
#  1. unpacks the classes of every AAR dependency (classes.jar, libs/*.jar) into target/classes
#     (test-only AARs into target/test-classes), since Maven puts no AAR on a class path;
#  2. links the Android resources with Debian's aapt2 (build/resources.sh);
#  3. copies src/main/java, less the files named in build/left-out.txt, to target/src-main, which
#     kotlinc and javac compile.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes

unpack() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' -d "$2"
  done
  rm -rf "$tmp"
}
stamp=$T/aars/.unpacked
if [ ! -f $stamp ] || [ -n "$(find $T/aars -name '*.aar' -newer $stamp)" ]; then
  for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
  for a in $T/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
  done
  touch $stamp
fi

[ -f build/resources.sh ] && bash build/resources.sh

# the project's own classes are compiled anew each time, so that no stale class of a left-out file is seen
rm -rf $T/classes/ru $T/classes/org/tartarus $T/src-main && mkdir -p $T/src-main
( cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./|src/main/java/|' ) | sort > $T/all-sources.txt
sed -e 's/[[:space:]].*//' -e '/^$/d' -e '/^#/d' build/left-out.txt 2>/dev/null | sort -u > $T/left-out-paths.txt || true
comm -23 $T/all-sources.txt $T/left-out-paths.txt | while read -r f; do
  d=$T/src-main/${f#src/main/java/}; mkdir -p "$(dirname "$d")"; cp "$f" "$d"
done
