#!/usr/bin/env bash
# Unpacks the AARs and the apklib that Maven copied to target/aars, puts their classes on the
# class path (target/classes), and links src/main/res with the libraries' res/ through Debian's
# aapt2 against framework-res.apk into target/resources.ap_ (the package Robolectric loads) and the
# R classes under target/generated-sources/r.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/../../.." && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources
flat=$target/res-flat
rm -rf "$gen/r" "$gen/vpi" "$flat"
mkdir -p "$gen/r" "$gen/vpi" "$flat" "$target/classes"

inputs=()
packages=()
for archive in "$aars"/*.aar "$aars"/*.apklib; do
  dir=${archive%.*}
  rm -rf "$dir"
  unzip -q -o "$archive" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
    name=$(basename "$dir")
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    inputs+=(-R "$flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Robolectric's androidx.test AARs go on the test class path.
mkdir -p "$target/test-classes"
for archive in "$target"/test-aars/*.aar; do
  unzip -q -o -p "$archive" classes.jar > "$target/test-aar.jar"
  unzip -q -o "$target/test-aar.jar" -d "$target/test-classes"
done

# CirclePageIndicator and PageIndicator are built from the apklib's sources.
vpi=$aars/com.viewpagerindicator.library/src/com/viewpagerindicator
mkdir -p "$gen/vpi/com/viewpagerindicator"
cp "$vpi/CirclePageIndicator.java" "$vpi/PageIndicator.java" "$gen/vpi/com/viewpagerindicator/"

aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
# The SDK's checked-in R.java keeps its ids: they are aapt2's stable ids for those resources.
awk '/static final class/ { type = $5 }
     /static final int/ { split($5, entry, "[=;]"); print "com.quadedor.openroomz:" type "/" entry[1] " = " entry[2] }' \
  "$base/src/main/java/com/norvavo/android/R.java" > "$flat/stable-ids.txt"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$framework" \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$gen/r" --extra-packages "$extra" --stable-ids "$flat/stable-ids.txt" \
  --auto-add-overlay "${inputs[@]}" -R "$flat/app.zip"
# The checked-in Manifest.java stays the only one.
rm -f "$gen/r/com/quadedor/openroomz/Manifest.java"
# Like a built APK, the package carries a jar manifest (the SDK reads it to tell builds apart).
printf 'Manifest-Version: 1.0\nCreated-By: link-resources.sh\n' > "$flat/MANIFEST.MF"
jar --update --file "$target/resources.ap_" --manifest "$flat/MANIFEST.MF"
