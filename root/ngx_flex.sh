# Stand-in for the node's NGX gateway script: it drives the gateway CLI stand-in stubs/mgw_cli.py (127.0.0.1:2323).
# Expect script of NGXDataCollector (sed puts the gateway's address for #IP, then pipes it to expect):
# logs in to the NGX gateway's CLI and prints "show flex".
set timeout 20
spawn telnet #IP 2323
expect "login:"
send "admin\r"
expect "Password:"
send "admin\r"
expect "NGX> "
send "show flex\r"
expect "NGX> "
send "exit\r"
expect eof
