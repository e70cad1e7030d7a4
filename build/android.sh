#!/bin/sh
# Unpacks the AAR dependencies, gathers their classes, links all resources with aapt into R,
# and writes BuildConfig.
set -e
T=target
rm -rf $T/aar-x $T/aar-classes $T/generated-sources/r && mkdir -p $T/aar-x $T/aar-classes $T/generated-sources/r
S=""; P=""
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qqo $d/classes.jar -d $T/aar-classes && rm -rf $T/aar-classes/META-INF
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
mkdir -p $T/classes && cp -r $T/aar-classes/. $T/classes/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages com.galravan.sdk.ui$P
B=$T/generated-sources/r/com/welvedex/ui; mkdir -p $B
cat > $B/BuildConfig.java <<JAVA
package com.welvedex.ui;

public final class BuildConfig {
  public static final boolean DEBUG = ${DEBUG:-true};
  public static final String APPLICATION_ID = "com.welvedex.ui";
  public static final String FLAVOR = "${FLAVOR:-prod}";
}
JAVA
