#!/bin/bash
# Run by Maven in generate-sources, from ${basedir}: unpacks the AARs that Maven resolved, puts their
# classes into target/classes (test-only AARs into target/test-classes), and runs aapt v1 to make
# R.java for the app and library packages plus target/resources.ap_ for Robolectric.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
NO_R=" androidx.cardview androidx.lifecycle.ktx androidx.lifecycle.viewmodel.ktx androidx.savedstate.ktx "
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES=(); PKGS=(com.solletia.mmessanger)
for aar in $(tr ':' '\n' < $T/aars-main.txt); do
  d=$T/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES+=("$d/res")   # aapt2-only syntax -> aapt v1
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [[ "$NO_R" != *" $pkg "* ]]; then PKGS+=("$pkg"); fi
done
for aar in $(tr ':' '\n' < $T/aars-test.txt); do      # test-only AARs (androidx.test:monitor)
  grep -qF "$aar" $T/aars-main.txt && continue
  d=$T/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/test-classes
done
mkdir -p $T/aar/ids/values   # aapt v1 can't forward-reference @id/x before its @+id/x: declare all ids
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "${RES[@]}" | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>'; } > $T/aar/ids/values/ids.xml
S=(); for r in src/main/res "${RES[@]}" $T/aar/ids; do S+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  "${S[@]}" -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
