#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that copy-dependencies put in target/aars, each
# classes.jar into target/classes (on the compile and test class paths), then has Debian's aapt make
# com.lsp.player.R (and the R of each library package with resources) and the binary resource
# package that Robolectric loads (target/resources.ap_).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar/$name
	if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
		done
		touch "$dir/.done"
	fi
	# daimajia's easing AAR holds only its own ic_launcher (in densities that would beat the app's
	# icon) and app_name, none of which its classes use
	[ "$name" = "library-1.0.0" ] && continue
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	-I "$framework" --extra-packages "$extra" \
	-J $t/generated-sources/r -F $t/resources.ap_
