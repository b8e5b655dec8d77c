#!/bin/bash
# Starts the stand-ins of this folder in the background and puts its commands on the PATH.
# Source it: . stubs/start.sh
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PATH="$STUBS/bin:$PATH"
