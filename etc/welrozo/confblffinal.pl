#!/usr/bin/perl
# Stand-in for the node's confblffinal.pl, run by GatewayBLFService as "confblffinal.pl ts_<gateway>@<domain> <state>":
# sends the gateway's BLF state (confirmed or terminated) to the switch as a PRESENCE_IN event over its event
# socket (127.0.0.1:8021, stubs/switch_esl.py here). Exits 0 when the switch accepted the event.
use strict;
use IO::Socket::INET;
my ($entity, $state) = @ARGV;
die "usage: $0 <entity> <state>\n" unless $entity && $state;
my $sock = IO::Socket::INET->new(PeerAddr => '127.0.0.1', PeerPort => 8021) or die "event socket: $!\n";
sub headers { my $r = ''; while (my $l = <$sock>) { last if $l eq "\n"; $r .= $l; } return $r; }
sub command { print $sock "$_[0]\n\n"; return headers(); }
headers();
command("auth ClueCon") =~ /\+OK/ or die "event socket: auth refused\n";
my $reply = command("sendevent PRESENCE_IN\nproto: sip\nfrom: $entity\nlogin: $entity\nevent_type: presence\n"
	. "alt_event_type: dialog\nPresence-Call-Direction: outbound\nanswer-state: $state");
print $sock "exit\n\n";
exit($reply =~ /\+OK/ ? 0 : 1);
