#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). maven-dependency-plugin has already copied
# the AARs to target/aar (main) and target/aar-test (test only), as <groupId>.<artifactId>.aar.
#  1. unpacks each main AAR into target/aar/<groupId>.<artifactId>/ (classes.jar, libs, res, manifest)
#  2. unzips every AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes)
#  3. aapt links src/main/res + every AAR's res into target/resources.ap_ and writes R.java for the
#     app package and for every AAR manifest package (--extra-packages) to target/generated-sources/r
# Usage: build/android-res.sh <basedir> <build-dir>
set -euo pipefail
shopt -s nullglob
base=$1; out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }

# jars_into <unpacked aar dir> <dest>: classes.jar and libs/*.jar of the AAR into dest
jars_into() {
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
}

mkdir -p "$out/classes" "$out/test-classes"
res=() pkgs=()
for aar in "$out"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q "$aar" -d "$d"
  jars_into "$d" "$out/classes"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
for aar in "$out"/aar-test/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q "$aar" -d "$d"
  jars_into "$d" "$out/test-classes"
done

gen=$out/generated-sources/r
tmp=$out/aapt-r.tmp
rm -rf "$tmp"; mkdir -p "$tmp" "$gen"
cmd=(aapt package -f -m --auto-add-overlay
     -M "$base/src/main/AndroidManifest.xml"
     -S "$base/src/main/res" "${res[@]}"
     -I "$fw"
     -J "$tmp"
     -F "$out/resources.ap_")
if [ ${#pkgs[@]} -gt 0 ]; then
  cmd+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)")
fi
echo "${cmd[*]}"
"${cmd[@]}"

# copy only changed R.java files, so an unchanged build does not recompile everything
(cd "$tmp" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$tmp/$f" "$gen/$f"; then mkdir -p "$(dirname "$gen/$f")"; cp "$tmp/$f" "$gen/$f"; fi
done
(cd "$gen" && find . -name '*.java') | while read -r f; do
  if [ ! -f "$tmp/$f" ]; then rm -f "$gen/$f"; fi
done
rm -rf "$tmp"
