#!/bin/sh
# Stand-in for the host of the app's feed (and, later, its audio): a static file server on
# http://localhost:8089/ over stubs/www, the address the app's feed URL resources point at.
exec python3 -m http.server 8089 --bind 127.0.0.1 --directory "$(dirname "$0")/www"
