#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries that Maven copied to target/aars,
# puts their classes.jar onto the class path (target/classes) and runs Debian's aapt once over the app's res
# and theirs. aapt writes R for the app and for each library package, and the resources apk that Robolectric
# finds through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
	dir=$t/aar/$(basename "$aar" .aar)
	if [ ! -f "$dir/.unpacked" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
		done
		touch "$dir/.unpacked"
	fi
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
	[ -f "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
	-I "$framework" -J $t/generated-sources/r -F $t/resources.apk ${extra:+--extra-packages "$extra"}
base=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.apk
android_merged_assets=$base/src/main/assets
PROPS
