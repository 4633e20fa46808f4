#!/usr/bin/env bash
# Holds the number of compile errors in src/main/java to the ceiling kept in .ci/compile-errors.
# Called by the build (maven-antrun-plugin, process-classes) after the Eclipse compiler wrote target/ecj.log.
set -euo pipefail
log=target/ecj.log
ceiling=$(cat .ci/compile-errors)
count=0
[ -f "$log" ] && count=$(grep -c '^[0-9]*\. ERROR in .*/src/main/java/' "$log" || true)
echo "compile errors in src/main/java: $count (ceiling $ceiling)"
if [ "$count" -gt "$ceiling" ]; then
  echo "more compile errors than the ceiling in .ci/compile-errors; the files with errors:"
  grep -o 'ERROR in [^ ]*' "$log" | sort | uniq -c | sort -rn | head -50
  exit 1
fi
