/*
 * Measures round-trip lag for a user by timing outgoing CometD messages against the incoming
 * messages that answer them. send and sendMeta start a lag period (start set to now, end cleared)
 * on the user's current move, challenge, RSVP, game-start, ping or connection lag when the
 * outgoing message matches it. rcv ends that period when a matching message arrives. Because rcv
 * sets the end only while it is still null, the first matching reply fixes the period and later
 * duplicates leave it alone. send also adds a clockms value to every Move message. Every method
 * returns true, so CometD keeps processing every message.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.impl.lags.ChallengeLag;
import com.dorvolio.live.client.impl.lags.ChallengeRsvpLag;
import com.dorvolio.live.client.impl.lags.ConnectionLag;
import com.dorvolio.live.client.impl.lags.GameStartLag;
import com.dorvolio.live.client.impl.lags.MoveLag;
import com.dorvolio.live.client.impl.lags.PingLag;

import java.util.Date;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * <code>TestExtension</code> class handles received and send comet-d messages for gathering statistics about lag on
 * <code>SystemUser</code> objects.
 *
 * @see com.dorvolio.live.client.impl.SystemUserImpl
 * @see org.cometd.bayeux.client.ClientSession.Extension
 */
public class TestExtension implements ClientSession.Extension, Constants {
    /**
     * The user whose lag objects are read and updated; the extension keeps no lag state of its
     * own.
     */
    private final SystemUserImpl user;

    public TestExtension(SystemUserImpl user) {
        this.user = user;
    }

    @Override
    public boolean rcv(ClientSession session, Message.Mutable message) {
        // stop the matching lags on message receive
        try {
            // Any parsing error, such as a missing key or a value of another type, ends up in the
            // catch below and is only logged.
            Map<String, Object> dataAsMap = message.getDataAsMap();
            if (dataAsMap != null) {
                // The tid value picks which lag the message can end; a tid that is unknown or
                // absent matches none of the branches.
                String tid = (String) dataAsMap.get("tid");
                if ("User".equals(tid)) {
                    ConnectionLag connectionLag = user.getConnectionLag();
                    if (connectionLag != null && connectionLag.getPeriod().getEnd() == null) {
                        connectionLag.getPeriod().setEnd(new Date());
                    }
                } else if ("GameState".equals(tid) || "FullGame".equals(tid) || "EndGame".equals(tid)) {
                    Map<String, Object> game = (Map<String, Object>) dataAsMap.get("game");
                    Long gid = (Long) game.get("id");
                    Long seq = (Long) game.get("seq");
                    String moves = (String) game.get("moves");
                    // Takes the last two characters of the move string, e.g. "abcdef" gives "ef";
                    // a string that is shorter or absent gives "".
                    String lastMoveStr = moves != null && moves.length() >= 2 ? moves.substring(moves.length() - 2, moves.length()) : "";

                    MoveLag lastMoveLag = user.getLastMoveLag();
                    // A game update ends the move lag only if it belongs to the same game, its seq
                    // is exactly one past the seq recorded on the lag, and its moves end with the
                    // lag's move.
                    if (lastMoveLag != null && gid.equals(lastMoveLag.getGameId()) &&
                            seq.equals(lastMoveLag.getSeq().longValue() + 1) &&
                            lastMoveStr.equals(lastMoveLag.getMove())) {
                        if (lastMoveLag.getPeriod().getEnd() == null) {
                            lastMoveLag.getPeriod().setEnd(new Date());
                        }
                    }
                } else if ("Game".equals(tid)) {
                    GameStartLag lastGameStartLag = user.getLastGameStartLag();
                    if (lastGameStartLag != null && lastGameStartLag.getPeriod().getEnd() == null) {
                        lastGameStartLag.getPeriod().setEnd(new Date());
                    }
                } else if ("Challenge".equals(tid)) {
                    ChallengeLag lastChallengeLag = user.getLastChallengeLag();
                    if (lastChallengeLag != null) {
                        Map<String, Object> challenge = (Map<String, Object>) dataAsMap.get("challenge");
                        // Received challenges nest the sender under from.uid and the time control
                        // under time.basetime and time.timeinc, whereas send reads flat keys.
                        String fromUsername = (String) ((Map) challenge.get("from")).get("uid");

                        int baseTime = ((Number) ((Map) challenge.get("time")).get("basetime")).intValue();
                        int timeInc = ((Number) ((Map) challenge.get("time")).get("timeinc")).intValue();
                        if (lastChallengeLag.getFromUsername().equals(fromUsername) &&
                                lastChallengeLag.getBaseTime() == baseTime &&
                                lastChallengeLag.getTimeIncrement() == timeInc) {
                            if (lastChallengeLag.getPeriod().getEnd() == null) {
                                lastChallengeLag.getPeriod().setEnd(new Date());
                            }
                        }
                    }
                } else if ("ChallengeRSVP".equals(tid)) {
                    ChallengeRsvpLag lastChallengeRsvpLag = user.getLastChallengeRsvpLag();
                    if (lastChallengeRsvpLag != null) {
                        Map<String, Object> challenge = (Map<String, Object>) dataAsMap.get("challenge");
                        long challengeId = ((Number) challenge.get("id")).longValue();
                        // The received rsvp is a string, so anything other than "true" (in any
                        // letter case) reads as false; send compares a Boolean instead.
                        boolean rsvp = Boolean.parseBoolean((String) challenge.get("rsvp"));
                        if (challengeId == lastChallengeRsvpLag.getChallengeId() &&
                                rsvp == lastChallengeRsvpLag.isRsvp()) {
                            if (lastChallengeRsvpLag.getPeriod().getEnd() == null) {
                                lastChallengeRsvpLag.getPeriod().setEnd(new Date());
                            }
                        }
                    }
                }

                // Checked independently of tid, so a message on the ping channel ends the ping lag
                // whatever its tid is.
                if ("/cometd-ping".equals(message.getChannel())) {
                    PingLag lastCometdPingLag = user.getLastCometdPingLag();
                    if (lastCometdPingLag != null && lastCometdPingLag.getPeriod().getEnd() == null) {
                        lastCometdPingLag.getPeriod().setEnd(new Date());
                    }
                }
            }
        } catch (Exception x) {
            LOG.warn("TestExtension receive error: message=" + message, x);
        }

        // Returning true lets CometD carry on with the message, even after a logged error.
        return true;
    }

    @Override
    public boolean rcvMeta(ClientSession session, Message.Mutable message) {
        return true;
    }

    @Override
    public boolean send(ClientSession session, Message.Mutable message) {
        try {
            // setting clockms to every Move message
            Map<String, Object> dataAsMap = message.getDataAsMap();
            // A message with no data throws here and is only logged, so no lag is started for it.
            String tid = (String) dataAsMap.get("tid");
            if ("Move".equals(tid)) {
                Map<String, Object> move = (Map<String, Object>) dataAsMap.get("move");
                Long gid = (Long) move.get("gid");
                Integer seq = (Integer) move.get("seq");
                Long clock = (Long) move.get("clock");

                long clockMsUpdated;
                // Multiples of 600 are scaled by exactly 100, e.g. 1200 gives 120000; any other
                // value goes through calculateMs, which fills in the two low digits.
                if (clock.longValue() % 600l == 0l) {
                    clockMsUpdated = clock.longValue() * 100l;
                } else {
                    clockMsUpdated = calculateMs(session.getId(), gid, seq, clock.intValue()).intValue();
                }

                move.put("clockms", clockMsUpdated);
                // Writing the map back makes the added clockms part of the outgoing data.
                message.setData(dataAsMap);

                MoveLag lastMoveLag = user.getLastMoveLag();
                // Any Move for the lag's game restarts its timer; unlike rcv, no seq or move check
                // is made here.
                if (lastMoveLag != null && gid.equals(lastMoveLag.getGameId())) {
                    lastMoveLag.getPeriod().setStart(new Date());
                    lastMoveLag.getPeriod().setEnd(null);
                }
            } else if ("Challenge".equals(tid)) {
                ChallengeLag lastChallengeLag = user.getLastChallengeLag();
                if (lastChallengeLag != null) {
                    String fromUsername = (String) dataAsMap.get("from");
                    int baseTime = ((Number) dataAsMap.get("basetime")).intValue();
                    int timeInc = ((Number) dataAsMap.get("timeinc")).intValue();
                    if (lastChallengeLag.getFromUsername().equals(fromUsername) &&
                            lastChallengeLag.getBaseTime() == baseTime &&
                            lastChallengeLag.getTimeIncrement() == timeInc) {
                        lastChallengeLag.getPeriod().setStart(new Date());
                        lastChallengeLag.getPeriod().setEnd(null);
                    }
                }

                // A sent challenge from one of the expected players also restarts the game-start
                // lag, which rcv ends on the next message with tid "Game".
                GameStartLag lastGameStartLag = user.getLastGameStartLag();
                if (lastGameStartLag != null) {
                    String fromUsername = (String) dataAsMap.get("from");
                    if (lastGameStartLag.getPlayerUsernames().contains(fromUsername)) {
                        lastGameStartLag.getPeriod().setStart(new Date());
                        lastGameStartLag.getPeriod().setEnd(null);
                    }
                }
            } else if ("ChallengeRSVP".equals(tid)) {
                ChallengeRsvpLag lastChallengeRsvpLag = user.getLastChallengeRsvpLag();
                if (lastChallengeRsvpLag != null) {
                    long challengeId = ((Number) dataAsMap.get("id")).longValue();
                    Boolean rsvp = (Boolean) dataAsMap.get("rsvp");
                    if (lastChallengeRsvpLag.getChallengeId() == challengeId &&
                            Boolean.valueOf(lastChallengeRsvpLag.isRsvp()).equals(rsvp)) {
                        lastChallengeRsvpLag.getPeriod().setStart(new Date());
                        lastChallengeRsvpLag.getPeriod().setEnd(null);
                    }
                }
            } else if ("/cometd-ping".equals(message.getChannel())) {
                PingLag lastCometdPingLag = user.getLastCometdPingLag();
                if (lastCometdPingLag != null) {
                    lastCometdPingLag.getPeriod().setStart(new Date());
                    lastCometdPingLag.getPeriod().setEnd(null);
                }
            }
        } catch (Exception x) {
            LOG.warn("TestExtension send error: message=" + message, x);
        }

        return true;
    }

    @Override
    public boolean sendMeta(ClientSession session, Message.Mutable message) {
        // The handshake starts the connection lag, which rcv ends at the next message with tid
        // "User".
        if (message != null && "/meta/handshake".equals(message.getChannel())) {
            ConnectionLag connectionLag = user.getConnectionLag();
            if (connectionLag != null) {
                connectionLag.getPeriod().setStart(new Date());
                connectionLag.getPeriod().setEnd(null);
            }
        }

        return true;
    }

    /**
     * Keeps clock*100 and adds two digits. The tens digit is (clock*2)%10; the units digit is a
     * hash folded over the game id, seq and client id. For example, clock 1234 gives 123400 + 80 +
     * h%10, so a value from 123480 to 123489 when h is non-negative.
     */
    private static Integer calculateMs(String clientId, Long gameId, int seq, int clock) {
        String s = Long.toString(gameId) + Integer.toString(seq) + clientId;
        int h = clock;
        for (int i = 0; i < s.length(); i++) {
            h = calculateMsPart(h, s, i);
        }
        return clock * 100 + clock * 2 % 10 * 10 + h % 10;
    }

    private static int calculateMsPart(int h, String s, int i) {
        // Java evaluates both products before the XOR and applies % last, so with non-negative
        // inputs the result is 0 to 99.
        return (h * 255 ^ s.charAt(i) * 255) % 100;
    }
}
