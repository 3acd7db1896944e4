/*
 * Converts loosely typed maps and arrays from the server's JSON messages into the client's model
 * objects: users, settings, statistics, challenges, games, examine boards, tournaments, chats,
 * admin messages and public events. parseUser is the shared building block, and most other parsers
 * call it for each nested user map; tournament game parsing reuses standing parsing the same way.
 * Every parser reads keys with casts that expect Long for whole numbers, Double for fractions,
 * Object[] for arrays and Map for objects, which is the shape Jetty's JSON parser produces. The
 * parsers then narrow these values and copy them into the target. The settings and server-stats
 * parsers log a failure and return a partly filled object, while the others wrap any exception in
 * HandlerException. The class holds no fields, so calls share no state and may come in any order.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.client.PublicEventType;
import com.dorvolio.live.client.TournamentStatus;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.GameState;
import com.dorvolio.live.client.impl.MemoryUsageImpl;
import com.dorvolio.live.client.impl.PublicEventImpl;
import com.dorvolio.live.client.impl.ServerStatsImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TournamentGameImpl;
import com.dorvolio.live.client.impl.TournamentImpl;
import com.dorvolio.live.client.impl.TournamentUserStandingImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.client.impl.UserSettingsImpl;
import com.dorvolio.live.client.impl.util.DateTimeUtils;
import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Declared abstract and used only through static methods. Implementing Constants lets the code
 * name that interface's members without qualifying them.
 */
public abstract class ParseUtils implements Constants {

    /**
     * Reads a user map and builds a UserImpl, treating every key as optional. Any failure becomes
     * a HandlerException: a non-map argument fails the cast, and a value of the wrong type fails
     * its cast, for example a rating sent as a string.
     */
    public static UserImpl parseUser(Object expectedUserParamsMap) {
        try {
            Map pm = (Map) expectedUserParamsMap;

            String uid = (String) pm.get("uid");
            String title = (String) pm.get("title");
            String country = (String) pm.get("country");
            // Ratings arrive as Long because that is how whole JSON numbers are decoded. They are
            // narrowed to int further down.
            Long lightning = (Long) pm.get("lightning");
            Long blitz = (Long) pm.get("blitz");
            Long standard = (Long) pm.get("standard");
            Long lightning960 = (Long) pm.get("lightning960");
            Long blitz960 = (Long) pm.get("blitz960");
            Long standard960 = (Long) pm.get("standard960");
            Long bughouse = (Long) pm.get("bughouse");
            Boolean newcomer = (Boolean) pm.get("new");
            Boolean mod = (Boolean) pm.get("mod");
            Boolean monitor = (Boolean) pm.get("monitor");
            Boolean computer = (Boolean) pm.get("computer");
            Boolean usclplayer = (Boolean) pm.get("usclplayer");
            Boolean usclmod = (Boolean) pm.get("usclmod");
            Boolean av = (Boolean) pm.get("av");
            String avatar = (String) pm.get("avatar");
            Long ml = (Long) pm.get("ml");
            Long lag = (Long) pm.get("lag");
            Long gid = (Long) pm.get("gid");
            Long eid = (Long) pm.get("eid");
            // Status is kept as a plain Object here and cast to String only when it is converted
            // below. A non-string status therefore fails at that point and is wrapped like any
            // other parse error.
            Object status = pm.get("status");

            // A LinkedHashMap keeps the rating classes in the fixed order of the checks below, and
            // absent classes are left out entirely. For example, {blitz: 1500, standard: 1700}
            // gives {Blitz=1500, Standard=1700}. (int) (long) unboxes first and then narrows, so a
            // value outside int range would wrap around.
            Map<GameRatingClass, Integer> ratings = new LinkedHashMap<GameRatingClass, Integer>();
            if (lightning != null) {
                ratings.put(GameRatingClass.Lightning, (int) (long) lightning);
            }
            if (blitz != null) {
                ratings.put(GameRatingClass.Blitz, (int) (long) blitz);
            }
            if (standard != null) {
                ratings.put(GameRatingClass.Standard, (int) (long) standard);
            }
            if (lightning960 != null) {
                ratings.put(GameRatingClass.Lightning960, (int) (long) lightning960);
            }
            if (blitz960 != null) {
                ratings.put(GameRatingClass.Blitz960, (int) (long) blitz960);
            }
            if (standard960 != null) {
                ratings.put(GameRatingClass.Standard960, (int) (long) standard960);
            }
            if (bughouse != null) {
                ratings.put(GameRatingClass.Bughouse, (int) (long) bughouse);
            }

            User.Status userStatus = User.Status.fromString((String) status);

            return new UserImpl(uid, title, country, ratings, newcomer, mod, monitor, computer, usclplayer, usclmod, av,
                    avatar, ml, lag, gid, eid, userStatus);
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a User", x);
        }

    }

    /**
     * Builds settings for the logged-in user. The result object is created before the try block,
     * so a parse failure is only logged and the caller still receives an object with whatever
     * setters ran before the failure. currentUser must be non-null because its username is read
     * before and inside the try.
     */
    public static UserSettingsImpl parseUserSettings(Object expectedParamsMap, SystemUserImpl currentUser) {
        UserSettingsImpl rv = new UserSettingsImpl(currentUser.getUsername());
        try {
            Map pm = (Map) expectedParamsMap;

            Object[] blocked = (Object[]) pm.get("blocked");
            Object[] blocking = (Object[]) pm.get("blocking");
            Object[] friends = (Object[]) pm.get("friends");
            Object[] pendingfriends = (Object[]) pm.get("pendingfriends");
            Long idletimeout = (Long) pm.get("idletimeout");
            // The nested settings map is required: if it is absent, the first settings.get throws,
            // nothing is applied, and the object is returned holding only the username.
            Map settings = (Map) pm.get("settings");
            String pieces = (String) settings.get("pieces");
            String board = (String) settings.get("board");
            Long size = (Long) settings.get("size");
            Boolean coord = (Boolean) settings.get("coord");
            Boolean outsidecoord = (Boolean) settings.get("outsidecoord");
            Boolean autoqueen = (Boolean) settings.get("autoqueen");
            Boolean sounds = (Boolean) settings.get("sounds");
            String config = (String) settings.get("config");
            Boolean multi = (Boolean) settings.get("multi");
            Boolean hl = (Boolean) settings.get("hl");
            Long challenge = (Long) settings.get("challenge");
            Long chatrequest = (Long) settings.get("chatrequest");
            Boolean pre = (Boolean) settings.get("pre");
            Boolean neverchat = (Boolean) settings.get("neverchat");
            Boolean flip = (Boolean) settings.get("flip");
            Long seekpresetindex = (Long) settings.get("seekpresetindex");
            Long seekbasetime = (Long) settings.get("seekbasetime");
            Long seekincrement = (Long) settings.get("seekincrement");
            Long seekminrating = (Long) settings.get("seekminrating");
            Long seekmaxrating = (Long) settings.get("seekmaxrating");
            Long seekcolor = (Long) settings.get("seekcolor");
            Long seekrated = (Long) settings.get("seekrated");
            Long seekfiltermintime = (Long) settings.get("seekfiltermintime");
            Long seekfiltermaxtime = (Long) settings.get("seekfiltermaxtime");
            Long seekfilterminrating = (Long) settings.get("seekfilterminrating");
            Long seekfiltermaxrating = (Long) settings.get("seekfiltermaxrating");
            Boolean seekfilterpremiumonly = (Boolean) settings.get("seekfilterpremiumonly");
            Boolean seekfilterratedonly = (Boolean) settings.get("seekfilterratedonly");
            String seekfiltergametype = (String) settings.get("seekfiltergametype");
            Boolean seekfilterhidecomputers = (Boolean) settings.get("seekfilterhidecomputers");
            Boolean seekgraph = (Boolean) settings.get("seekgraph");
            Long layout = (Long) settings.get("layout");
            Long challengeminrating = (Long) settings.get("challengeminrating");
            Long challengemaxrating = (Long) settings.get("challengemaxrating");
            Long challengealert = (Long) settings.get("challengealert");
            Long friendalert = (Long) settings.get("friendalert");
            Long eventannouncement = (Long) settings.get("eventannouncement");
            String layoutconfig = (String) settings.get("layoutconfig");
            String tabsconfig = (String) settings.get("tabsconfig");
            Boolean autotop = (Boolean) settings.get("autotop");

            /*
             * convert to Integers for nullable cases.
             */
            Integer iSize = size != null ? size.intValue() : null;
            Integer iChallenge = challenge != null ? challenge.intValue() : null;
            Integer iChatRequest = chatrequest != null ? chatrequest.intValue() : null;
            Integer iSeekPresetIndex = seekpresetindex != null ? seekpresetindex.intValue() : null;
            Integer iSeekBaseTime = seekbasetime != null ? seekbasetime.intValue() : null;
            Integer iSeekIncrement = seekincrement != null ? seekincrement.intValue() : null;
            Integer iSeekMinRating = seekminrating != null ? seekminrating.intValue() : null;
            Integer iSeekMaxRating = seekmaxrating != null ? seekmaxrating.intValue() : null;
            Integer iSeekColor = seekcolor != null ? seekcolor.intValue() : null;
            Integer iSeekRated = seekrated != null ? seekrated.intValue() : null;
            Integer iSeekFilterMinTime = seekfiltermintime != null ? seekfiltermintime.intValue() : null;
            Integer iSeekFilterMaxTime = seekfiltermaxtime != null ? seekfiltermaxtime.intValue() : null;
            Integer iSeekFilterMinRating = seekfilterminrating != null ? seekfilterminrating.intValue() : null;
            Integer iSeekFilterMaxRating = seekfiltermaxrating != null ? seekfiltermaxrating.intValue() : null;
            Integer iLayout = layout != null ? layout.intValue() : null;
            Integer iChallengeMinRating = challengeminrating != null ? challengeminrating.intValue() : null;
            Integer iChallengeMaxRating = challengemaxrating != null ? challengemaxrating.intValue() : null;
            Integer iChallengeAlert = challengealert != null ? challengealert.intValue() : null;
            Integer iFriendAlert = friendalert != null ? friendalert.intValue() : null;
            Integer iEventAnnouncement = eventannouncement != null ? eventannouncement.intValue() : null;

            // If idletimeout is present, it is scaled by 100 before it is stored, so 5 becomes
            // 500. If it is absent, unboxing null throws, and the catch skips every setter from
            // this point onward.
            rv.setIdleTimeout(idletimeout * 100L);
            // These scalar settings are applied before the user lists. A bad friend entry
            // therefore leaves the scalars set but drops that list and any lists after it.
            rv.setPieceStyle(pieces);
            rv.setBoardColor(board);
            rv.setBoardSize(iSize);
            rv.setShowCoords(coord);
            rv.setOutsideCoords(outsidecoord);
            rv.setAutoQueen(autoqueen);
            rv.setSoundsEnabled(sounds);
            rv.setWindowConfig(config);
            rv.setPlayMultipleGames(multi);
            rv.setHighlightLastMoves(hl);
            rv.setAllowChallengesFrom(iChallenge);
            rv.setAllowChatRequestFrom(iChatRequest);
            rv.setPremoveEnabled(pre);
            rv.setNeverChat(neverchat);
            rv.setFlipBoard(flip);
            rv.setSeekPresetIndex(iSeekPresetIndex);
            rv.setSeekBaseTime(iSeekBaseTime);
            rv.setSeekIncrement(iSeekIncrement);
            rv.setSeekMinRating(iSeekMinRating);
            rv.setSeekMaxRating(iSeekMaxRating);
            rv.setSeekColor(iSeekColor);
            rv.setSeekRated(iSeekRated);
            rv.setSeekFilterMinTime(iSeekFilterMinTime);
            rv.setSeekFilterMaxTime(iSeekFilterMaxTime);
            rv.setSeekFilterMinRating(iSeekFilterMinRating);
            rv.setSeekFilterMaxRating(iSeekFilterMaxRating);
            rv.setSeekFilterPremiumOnly(seekfilterpremiumonly);
            rv.setSeekFilterRatedOnly(seekfilterratedonly);
            rv.setSeekFilterGameType(seekfiltergametype);
            rv.setSeekFilterHideComputers(seekfilterhidecomputers);
            rv.setSeekGraph(seekgraph);
            rv.setLayout(iLayout);
            rv.setChallengeMinRating(iChallengeMinRating);
            rv.setChallengeMaxRating(iChallengeMaxRating);
            rv.setChallengeAlert(iChallengeAlert);
            rv.setFriendAlert(iFriendAlert);
            rv.setEventAnnouncement(iEventAnnouncement);
            rv.setLayoutConfig(layoutconfig);
            rv.setTabsConfig(tabsconfig);
            rv.setAutoTop(autotop);

            // nullable
            if (blocked != null && blocked.length > 0) {
                List<UserImpl> blockedUsers = new ArrayList<UserImpl>(blocked.length);
                for (Object blockedUser : blocked) {
                    blockedUsers.add(new UserImpl(blockedUser.toString()));
                }
                rv.setBlockedUsers(blockedUsers);
            }
            if (blocking != null && blocking.length > 0) {
                List<UserImpl> blockingUsers = new ArrayList<UserImpl>(blocking.length);
                for (Object blockingUser : blocking) {
                    blockingUsers.add(new UserImpl(blockingUser.toString()));
                }
                rv.setBlockingUsers(blockingUsers);
            }
            if (friends != null && friends.length > 0) {
                List<UserImpl> friendUsers = new ArrayList<UserImpl>(friends.length);
                for (Object friend : friends) {
                    // If parseUser throws here, the HandlerException is caught by this method's
                    // own catch and logged rather than propagated.
                    friendUsers.add(parseUser(friend));
                }
                rv.setFriends(friendUsers);
            }
            if (pendingfriends != null && pendingfriends.length > 0) {
                List<UserImpl> pendingFriendUsers = new ArrayList<UserImpl>(pendingfriends.length);
                for (Object pendingFriend : pendingfriends) {
                    pendingFriendUsers.add(parseUser(pendingFriend));
                }
                rv.setPendingFriends(pendingFriendUsers);
            }

        } catch (Exception x) {
            LOG.warn("Unable to parse UserSettings: username=" + currentUser.getUsername(), x);
        }

        return rv;
    }

    /**
     * @param currentUser not-null system user
     * @param expectedParamsMap parameters map
     * @return parsed <code>ServerStats</code>
     */
    public static ServerStatsImpl parseServerStats(Object expectedParamsMap, SystemUserImpl currentUser) {
        ServerStatsImpl rv = new ServerStatsImpl();
        try {
            Map pm = (Map) expectedParamsMap;

            Map stats = (Map) pm.get("stats");

            if (stats != null) {
                Long users = (Long) stats.get("users");
                Long games = (Long) stats.get("games");
                Long seeks = (Long) stats.get("seeks");
                Long tournaments = (Long) stats.get("tournaments");
                Long dcusers = (Long) stats.get("dcusers");
                Long dcusersprop = (Long) stats.get("dcusersprop");
                Long dcgames = (Long) stats.get("dcgames");
                Long dcgamesprop = (Long) stats.get("dcgamesprop");
                Long muinit = (Long) stats.get("muinit");
                Long muused = (Long) stats.get("muused");
                Long mucommitted = (Long) stats.get("mucommitted");
                Long mumax = (Long) stats.get("mumax");
                // The cast is unchecked. The map's values are not verified to be Long, so a wrong
                // value type would surface later at the point of use, not here.
                @SuppressWarnings("unchecked")
                Map<String, Long> dcspeccountries = (Map) stats.get("dcspeccountries");
                Long mindispatchedactive = (Long) stats.get("mindispatchedactive");
                Long avgdispatchedactive = (Long) stats.get("avgdispatchedactive");
                Long maxdispatchedactive = (Long) stats.get("maxdispatchedactive");
                Long dispatchedactivemax = (Long) stats.get("dispatchedactivemax");
                // This is the only fractional statistic, so it is read as Double, matching how
                // decimal JSON numbers decode. The others are whole numbers narrowed from Long.
                Double dispatchedtimeavg = (Double) stats.get("dispatchedtimeavg");
                Long templateservletresponsesendredirectcount = (Long) stats.get("templateservletresponsesendredirectcount");

                if (users != null) {
                    rv.setUsersCount((int) (long) users);
                }
                if (games != null) {
                    rv.setGamesCount((int) (long) games);
                }
                if (seeks != null) {
                    rv.setSeeksCount((int) (long) seeks);
                }
                if (tournaments != null) {
                    rv.setTournamentsCount((int) (long) tournaments);
                }
                if (dcusers != null) {
                    rv.setDcUsersCount((int) (long) dcusers);
                }
                if (dcusersprop != null) {
                    rv.setDcUsersProp((int) (long) dcusersprop);
                }
                if (dcgames != null) {
                    rv.setDcGamesCount((int) (long) dcgames);
                }
                if (dcgamesprop != null) {
                    rv.setDcGamesProp((int) (long) dcgamesprop);
                }
                if (dcspeccountries != null) {
                    rv.setDcSpecCountries(dcspeccountries);
                }
                // A memory-usage record is built only when all four figures are present. If any
                // one is missing, no record is set at all, rather than a partial one.
                if (muinit != null && muused != null && mucommitted != null && mumax != null) {
                    rv.setMemoryUsage(new MemoryUsageImpl(muinit, muused, mucommitted, mumax));
                }
                if (mindispatchedactive != null) {
                    rv.setMinDispatchedActive((int) (long) mindispatchedactive);
                }
                if (avgdispatchedactive != null) {
                    rv.setAvgDispatchedActive((int) (long) avgdispatchedactive);
                }
                if (maxdispatchedactive != null) {
                    rv.setMaxDispatchedActive((int) (long) maxdispatchedactive);
                }
                if (dispatchedactivemax != null) {
                    rv.setDispatchedActiveMax((int) (long) dispatchedactivemax);
                }
                if (dispatchedtimeavg != null) {
                    rv.setDispatchedTimeAverage(dispatchedtimeavg);
                }
                if (templateservletresponsesendredirectcount != null) {
                    rv.setTemplateServletResponseSenderDirectCount((int) (long) templateservletresponsesendredirectcount);
                }
            }

        } catch (Exception x) {
            LOG.warn("Unable to parse ServerStats: username=" + currentUser.getUsername(), x);
        }

        return rv;
    }

    /**
     * Builds a challenge. The sender map and the time map are both required, because their get
     * calls run unguarded, while the recipient map is optional. Any failure is rethrown as
     * HandlerException.
     */
    public static ChallengeImpl parseChallenge(Object expectedChallengeParamsMap, SystemUserImpl currentUser) {
        try {
            Map challenge = (Map) expectedChallengeParamsMap;

            Long id = (Long) challenge.get("id");
            Map from = (Map) challenge.get("from");
            String fromUsername = (String) from.get("uid");
            Map to = (Map) challenge.get("to");
            String gameType = (String) challenge.get("gametype");
            Long color = (Long) challenge.get("color");
            Boolean rated = (Boolean) challenge.get("rated");
            Map time = (Map) challenge.get("time");
            Long baseTime = (Long) time.get("basetime");
            Long timeIncrement = (Long) time.get("timeinc");
            Long minML = (Long) challenge.get("minml");
            Long minRating = (Long) challenge.get("minrating");
            Long maxRating = (Long) challenge.get("maxrating");
            Long rematchGid = (Long) challenge.get("rematchgid");

            // An open challenge without a recipient map yields a null recipient name.
            String toUsername = to != null ? (String) to.get("uid") : null;

            // When the current user sent the challenge, the existing SystemUserImpl is reused as
            // the sender, so the challenge points at the live session user. Otherwise a fresh
            // UserImpl is parsed from the sender map. The comparison is exact and case-sensitive.
            UserImpl user = currentUser;
            if (!user.getUsername().equals(fromUsername)) {
                user = parseUser(from);
            }

            ChallengeImpl rv = new ChallengeImpl(id, user);
            rv.setTo(toUsername);
            rv.setGameType(GameType.fromCode(gameType));
            // A missing color stays null instead of being mapped through PieceColor.fromInteger. A
            // missing rated flag becomes false on the next line.
            rv.setColor(color != null ? PieceColor.fromInteger((int) (long) color) : null);
            rv.setRated(rated != null && rated);

            // A time config is attached when at least one part is present, and the missing part is
            // stored as null. For example, basetime 300 with no timeinc gives base 300 and
            // increment null. When both parts are missing, no config is set.
            if (baseTime != null || timeIncrement != null) {
                GameTimeConfig gtc = new GameTimeConfig();
                gtc.setBaseTime(baseTime != null ? (int) (long) baseTime : null);
                gtc.setTimeIncrement(timeIncrement != null ? (int) (long) timeIncrement : null);
                rv.setGameTimeConfig(gtc);
            }

            rv.setMinMembershipLevel(minML != null ? (int) (long) minML : null);
            rv.setMinRating(minRating != null ? (int) (long) minRating : null);
            rv.setMaxRating(maxRating != null ? (int) (long) maxRating : null);
            rv.setRematchGameId(rematchGid);

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Challenge", x);
        }

    }

    /**
     * Accepts the game payload either as a JSON text, which is parsed with Jetty's JSON.parse, or
     * as an already decoded map. Any other value, including an absent key, throws
     * HandlerException. A text that decodes to something other than an object fails the Map cast
     * with ClassCastException, because this method has no catch.
     */
    @SuppressWarnings("unchecked")
    public static Map extractGameMap(Map data) throws HandlerException {
        Object gameData = data.get("game");

        Map rv;
        if (gameData instanceof String) {
            rv = (Map) JSON.parse((String) gameData);
        } else if (gameData instanceof Map) {
            rv = (Map) gameData;
        } else {
            throw new HandlerException("Unable to parse game data");
        }
        return rv;
    }

    /**
     * Resolves the game id in the map to a game the user already tracks. Played games are searched
     * first and observed games second, so an id present in both resolves to the played game. The
     * method returns null when neither lookup finds it.
     */
    public static GameImpl extractGame(SystemUserImpl user, Map gameMap) throws HandlerException {
        Long id = (Long) gameMap.get("id");

        GameImpl rv = user.getPlayedGameById(id);
        if (rv == null) {
            rv = user.getObservedGameById(id);
        }

        return rv;
    }

    /**
     * Builds a GameImpl owned by the current user's name. Missing players give an empty list,
     * missing rated and uscl flags default to false, and an absent time map leaves the config
     * null.
     */
    public static GameImpl parseGame(Object gameMap, SystemUserImpl currentUser) {
        try {
            Map game = (Map) gameMap;

            Long id = (Long) game.get("id");
            String gametype = (String) game.get("gametype");
            Map time = (Map) game.get("time");
            Boolean rated = (Boolean) game.get("rated");
            Boolean uscl = (Boolean) game.get("uscl");
            Object[] players = (Object[]) game.get("players");
            Object[] results = (Object[]) game.get("results");
            Long gameage = (Long) game.get("gameage");
            Long tournamentid = (Long) game.get("tournamentid");

            GameType gameType = GameType.fromCode(gametype);
            GameTimeConfig tc = null;
            if (time != null) {
                Long basetime = (Long) time.get("basetime");
                Long timeinc = (Long) time.get("timeinc");
                tc = new GameTimeConfig(basetime != null ? (int) (long) basetime : null, timeinc != null
                        ? (int) (long) timeinc
                        : null);
            }
            List<UserImpl> pUsers = new ArrayList<UserImpl>(Game.PLAYER_COUNT);
            if (players != null) {
                for (Object player : players) {
                    pUsers.add(parseUser(player));
                }
            }

            // The results list stays null when the key is absent, and becomes a list, possibly
            // empty, when the array is present. This keeps "no results sent" distinguishable from
            // "empty results". A null entry passes a null code to getGameResultByCode.
            List<GameResult> resultsList = results != null ? new ArrayList<GameResult>() : null;
            if (results != null) {
                for (Object result : results) {
                    resultsList.add(GameResult.getGameResultByCode(result != null ? result.toString() : null));
                }
            }

            GameImpl rv = new GameImpl(id,
                    currentUser.getUsername(),
                    gameType,
                    tc,
                    rated != null ? rated : false,
                    uscl != null ? uscl : false,
                    pUsers);

            rv.setResults(resultsList);
            rv.setGameAge(gameage);
            rv.setTournamentId(tournamentid);

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Game", x);
        }

    }

    /**
     * Builds a snapshot of a running game. The players array drives the other per-player lists:
     * abortable flags are matched to it by length, and draw offers are matched to it by username.
     * Any failure, including a short player list, becomes HandlerException.
     */
    public static GameState parseGameState(Object gameMap, SystemUserImpl currentUser) throws HandlerException {
        try {
            Map game = (Map) gameMap;

            Long gameId = (Long) game.get("id");
            String status = (String) game.get("status");
            Object[] players = (Object[]) game.get("players");
            Object[] abortable = (Object[]) game.get("abortable");
            Long seq = (Long) game.get("seq");
            String moves = (String) game.get("moves");
            Object[] draws = (Object[]) game.get("draws");
            Object[] clocks = (Object[]) game.get("clocks");
            Object[] results = (Object[]) game.get("results");
            Object[] grudgematchscores = (Object[]) game.get("grudgematchscores");
            Long gameage = (Long) game.get("gameage");
            String aborteruid = (String) game.get("aborteruid");
            Long tournamentid = (Long) game.get("tournamentid");
            Object[] tournamentscores = (Object[]) game.get("tournamentscores");
            Object[] squares = (Object[]) game.get("squares");

            List<UserImpl> playersList = new ArrayList<UserImpl>(Game.PLAYER_COUNT);
            if (players != null && players.length > 0) {
                for (Object player : players) {
                    UserImpl user = parseUser(player);
                    playersList.add(user);
                }
            }

            List<Boolean> abortableList = new ArrayList<Boolean>(Game.PLAYER_COUNT);
            // Abortable flags are copied only when their count equals the players array's count.
            // Otherwise the list is left empty, so consumers can detect a mismatch by size.
            if (abortable != null && abortable.length == players.length) {
                for (Object o : abortable) {
                    abortableList.add((Boolean) o);
                }
            }

            List<Long> clocksList = new ArrayList<Long>(Game.PLAYER_COUNT);
            // Entries that are not Long, such as nulls, are skipped without error. The clock list
            // can therefore be shorter than the array: [30000, null] gives [30000].
            if (clocks != null && clocks.length > 0) {
                for (Object clock : clocks) {
                    if (clock instanceof Long) {
                        clocksList.add((Long) clock);
                    }
                }
            }


            List<Boolean> drawsList = new ArrayList<Boolean>(Game.PLAYER_COUNT);
            if (draws != null && draws.length > 0) {
                // The loop produces exactly Game.PLAYER_COUNT flags, one per player index, and
                // needs at least that many parsed players; fewer makes get throw. Each flag is
                // true when any draw entry's uid equals that player's username. For example,
                // players a and b with draws [{uid: b}] give [false, true].
                for (int i = 0; i < Game.PLAYER_COUNT; i++) {
                    UserImpl player = playersList.get(i);
                    boolean playerDrawn = false;
                    for (Object draw : draws) {
                        String drawUid = (String) ((Map) draw).get("uid");
                        if (drawUid != null && drawUid.equals(player.getUsername())) {
                            playerDrawn = true;
                            break;
                        }
                    }
                    drawsList.add(playerDrawn);
                }
            }

            List<GameResult> resultsList = results != null ? new ArrayList<GameResult>() : null;
            if (results != null) {
                for (Object result : results) {
                    resultsList.add(GameResult.getGameResultByCode(result != null ? result.toString() : null));
                }
            }

            // Scores are cast straight to Double, so a score sent as a whole number, which decodes
            // as Long, would fail the cast and abort the parse.
            List<Double> grudgeMatchScoresList = grudgematchscores != null ? new ArrayList<Double>() : null;
            if (grudgematchscores != null) {
                for (Object grudgeMatchScore : grudgematchscores) {
                    grudgeMatchScoresList.add((Double) grudgeMatchScore);
                }
            }

            List<Double> tournamentScoresList = tournamentscores != null ? new ArrayList<Double>() : null;
            if (tournamentscores != null) {
                for (Object tournamentScore : tournamentscores) {
                    tournamentScoresList.add((Double) tournamentScore);
                }
            }

            List<Integer> toggleRateList = squares != null ? new ArrayList<Integer>() : null;
            if (squares != null) {
                for (Object square : squares) {
                    // Square values decode as Long. They are unboxed and narrowed to int, so 12
                    // becomes 12, and a null entry throws on unboxing.
                    toggleRateList.add((int) (long) (Long) square);
                }
            }

            return new GameState(gameId,
                    tournamentid,
                    Game.GameStatus.getGameStatusFor(status),
                    gameage,
                    aborteruid,
                    playersList,
                    abortableList,
                    clocksList,
                    drawsList,
                    resultsList,
                    grudgeMatchScoresList,
                    tournamentScoresList,
                    toggleRateList,
                    seq != null ? (int) (long) seq : 0,
                    moves);
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a GameState", x);
        }
    }

    /**
     * Builds an examine board. The owner is optional and is parsed only when present, and minml
     * and ply stay null when absent. Each result entry is converted to its string form, with null
     * entries kept as null.
     */
    public static ExamineBoardImpl parseExamineBoard(Object boardMap, SystemUserImpl currentUser) {
        try {
            Map board = (Map) boardMap;

            Long id = (Long) board.get("id");
            String title = (String) board.get("title");
            Boolean isPrivate = (Boolean) board.get("private");
            Boolean presented = (Boolean) board.get("presented");
            Boolean invited = (Boolean) board.get("invited");
            Long minml = (Long) board.get("minml");
            String initpos = (String) board.get("initpos");
            String moves = (String) board.get("moves");
            Long ply = (Long) board.get("ply");
            String squares = (String) board.get("squares");
            String arrows = (String) board.get("arrows");
            String pgn = (String) board.get("pgn");
            Boolean rules = (Boolean) board.get("rules");
            Boolean resetallowed = (Boolean) board.get("resetallowed");
            Boolean flip = (Boolean) board.get("flip");
            Object[] results = (Object[]) board.get("results");
            Long totalmemberscount = (Long) board.get("totalmemberscount");
            Boolean limited = (Boolean) board.get("limited");

            Object owner = board.get("owner");
            UserImpl ownerUser = null;
            if (owner != null) {
                ownerUser = parseUser(owner);
            }

            ExamineBoardImpl rv = new ExamineBoardImpl(id,
                    title,
                    ownerUser,
                    isPrivate,
                    presented,
                    minml != null ? (int) (long) minml : null);

            rv.setInvited(invited);
            rv.setInitPos(initpos);
            rv.setMoves(moves);
            rv.setCurrentPly(ply != null ? (int) (long) ply : null);
            rv.setSquares(squares);
            rv.setArrows(arrows);
            rv.setPgn(pgn);
            rv.setRulesEnabled(rules);
            rv.setResetAllowedForStudents(resetallowed);
            rv.setFlipped(flip);
            rv.setTotalMembersCount(totalmemberscount);
            rv.setLimited(limited);

            if (results != null) {
                ArrayList<String> resultList = new ArrayList<String>(results.length);
                for (Object o : results) {
                    resultList.add(o != null ? o.toString() : null);
                }
                rv.setResults(resultList);
            }

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse an ExamineBoard", x);
        }
    }

    /**
     * Builds a tournament from a summary or full map. Optional fields are set only when present,
     * so the TournamentImpl defaults remain for missing keys. The id and status are checked only
     * after everything else has been read.
     */
    public static TournamentImpl parseTournament(Object tournamentMap, SystemUserImpl currentUser) {
        try {
            Map tournament = (Map) tournamentMap;

            Long id = (Long) tournament.get("id");
            String name = (String) tournament.get("name");
            Long currentround = (Long) tournament.get("currentround");
            Long minml = (Long) tournament.get("minml");
            Long minplayers = (Long) tournament.get("minplayers");
            Long maxplayers = (Long) tournament.get("maxplayers");
            Long minrating = (Long) tournament.get("minrating");
            Long maxrating = (Long) tournament.get("maxrating");
            Long rounds = (Long) tournament.get("rounds");
            Boolean rated = (Boolean) tournament.get("rated");
            Boolean titled = (Boolean) tournament.get("titled");
            String status = (String) tournament.get("status");
            // The status text is converted to TournamentStatus up front. The not-null check below
            // therefore catches both a missing status and one that getInstance does not map to an
            // instance.
            TournamentStatus tournamentStatus = TournamentStatus.getInstance(status);
            // Server and start times are expected as four-digit year, month and day separated by
            // dots, then 24-hour hours, minutes and seconds. Each time is converted only when
            // present.
            String dtPattern = "yyyy.MM.dd HH:mm:ss";
            String servertime = (String) tournament.get("servertime");
            Date serverTime = servertime != null ? DateTimeUtils.toDateTime(servertime, dtPattern) : null;
            String starttime = (String) tournament.get("starttime");
            Date startTime = starttime != null ? DateTimeUtils.toDateTime(starttime, dtPattern) : null;

            Object owner = tournament.get("owner");
            UserImpl ownerUser = null;
            if (owner != null) {
                ownerUser = parseUser(owner);
            }

            Object[] players = (Object[]) tournament.get("players");
            List<String> playersList = new ArrayList<String>();
            if (players != null && players.length > 0) {
                for (Object player : players) {
                    // Players here are bare names, not user maps, so each entry is cast to String
                    // and no parseUser call is made.
                    playersList.add((String) player);
                }
            }

            Map time = (Map) tournament.get("time");
            Long basetime = time != null ? (Long) time.get("basetime") : null;
            Long timeincrement = time != null ? (Long) time.get("timeinc") : null;

            Object[] trophyurls = (Object[]) tournament.get("trophyurls");
            List<String> trophyUrlList = new ArrayList<String>();
            if (trophyurls != null && trophyurls.length > 0) {
                for (Object trophyUrl : trophyurls) {
                    trophyUrlList.add((String) trophyUrl);
                }
            }

            TournamentImpl rv = new TournamentImpl();

            Assert.assertNotNull(id);
            Assert.assertNotNull(tournamentStatus);

            rv.setId(id);
            if (name != null) {
                rv.setTitle(name);
            }
            if (ownerUser != null) {
                rv.setOwner(ownerUser);
            }
            rv.setStatus(tournamentStatus);
            rv.setPlayers(playersList);
            if (serverTime != null) {
                rv.setServerTime(serverTime);
            }
            if (startTime != null) {
                rv.setStartTime(startTime);
            }
            // If the time map exists but lacks either part, the config is explicitly set to null.
            // If the map is missing altogether, the setter is never called.
            if (time != null) {
                GameTimeConfig gtc = basetime != null && timeincrement != null ? new GameTimeConfig((int) (long) basetime, (int) (long) timeincrement) : null;
                rv.setTimeConfig(gtc);
            }
            if (currentround != null) {
                rv.setCurrentRound((int) (long) currentround);
            }
            if (minml != null) {
                rv.setRequiredMembershipLevel((int) (long) minml);
            }
            if (minplayers != null) {
                rv.setMinPlayers((int) (long) minplayers);
            }
            if (maxplayers != null) {
                rv.setMaxPlayers((int) (long) maxplayers);
            }
            if (minrating != null) {
                rv.setMinRating((int) (long) minrating);
            }
            if (maxrating != null) {
                rv.setMaxRating((int) (long) maxrating);
            }
            if (rounds != null) {
                rv.setTotalRounds((int) (long) rounds);
            }
            if (titled != null) {
                rv.setTitled(titled);
            }
            if (rated != null) {
                rv.setRated(rated);
            }
            // Trophy URLs are set only when at least one was sent, so an empty or missing array
            // keeps the tournament's default.
            if (!trophyUrlList.isEmpty()) {
                rv.setTrophyUrls(trophyUrlList);
            }

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Tournament/FullTournament", x);
        }
    }

    /**
     * Reads one player's standing. The embedded user is parsed only when present. Scores arrive as
     * Double and are narrowed to float, and places and rating are narrowed to int. Every field
     * except tournamentid may be null.
     */
    public static TournamentUserStandingImpl parseTournamentStanding(Object standing) {
        try {
            Map standingMap = (Map) standing;

            Long tournamentid = (Long) standingMap.get("tournamentid");
            Long startplace = (Long) standingMap.get("startplace");
            Long place = (Long) standingMap.get("place");
            Double score = (Double) standingMap.get("score");
            Double opponentscore = (Double) standingMap.get("opponentscore");
            Long rating = (Long) standingMap.get("rating");

            Object user = standingMap.get("user");
            UserImpl userObject = null;
            if (user != null) {
                userObject = parseUser(user);
            }

            Assert.assertNotNull(tournamentid);

            return new TournamentUserStandingImpl(tournamentid,
                    userObject,
                    startplace != null ? (int) (long) startplace : null,
                    place != null ? (int) (long) place : null,
                    score != null ? (float) (double) score : null,
                    opponentscore != null ? (float) (double) opponentscore : null,
                    rating != null ? (int) (long) rating : null);
        } catch (Exception x) {
            throw new HandlerException("Unable to parse TournamentUserStanding", x);
        }
    }

    /**
     * A null or empty array yields an empty list, never null. A failure in one entry is already a
     * HandlerException and gets wrapped again here, so the cause chain has two levels.
     */
    public static List<TournamentUserStandingImpl> parseTournamentStandings(Object standings) {
        try {
            Object[] standingsArray = (Object[]) standings;

            List<TournamentUserStandingImpl> rv = new ArrayList<TournamentUserStandingImpl>();
            if (standingsArray != null && standingsArray.length > 0) {
                for (Object standing : standingsArray) {
                    rv.add(parseTournamentStanding(standing));
                }
            }

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse TournamentUserStandings", x);
        }
    }

    /**
     * Each player entry in a tournament game is a standing map, so it is parsed with
     * parseTournamentStanding. Result entries must be strings. Missing players or results give
     * empty lists, and the tournament and game ids must both be present.
     */
    public static TournamentGameImpl parseTournamentGame(Object game) {
        try {
            Map gameMap = (Map) game;

            Long tournamentid = (Long) gameMap.get("tournamentid");
            Long gameid = (Long) gameMap.get("gameid");
            Object[] players = (Object[]) gameMap.get("players");
            List<TournamentUserStandingImpl> standingList = new ArrayList<TournamentUserStandingImpl>(Game.PLAYER_COUNT);
            if (players != null && players.length > 0) {
                for (Object player : players) {
                    standingList.add(parseTournamentStanding(player));
                }
            }

            Object[] results = (Object[]) gameMap.get("results");
            List<String> resultsList = new ArrayList<String>();
            if (results != null && results.length > 0) {
                for (Object result : results) {
                    resultsList.add((String) result);
                }
            }

            Assert.assertNotNull(tournamentid);
            Assert.assertNotNull(gameid);

            return new TournamentGameImpl(tournamentid,
                    gameid,
                    standingList,
                    resultsList);

        } catch (Exception x) {
            throw new HandlerException("Unable to parse TournamentGame", x);
        }
    }

    /**
     * Uses the same list-building and wrapping policy as parseTournamentStandings, applied to
     * tournament games.
     */
    public static List<TournamentGameImpl> parseTournamentGames(Object games,
                                                                SystemUserImpl currentUser) {
        try {
            Object[] gamesArray = (Object[]) games;

            List<TournamentGameImpl> rv = new ArrayList<TournamentGameImpl>();
            if (gamesArray != null && gamesArray.length > 0) {
                for (Object game : gamesArray) {
                    rv.add(parseTournamentGame(game));
                }
            }

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse TournamentGames", x);
        }
    }

    /**
     * Builds a chat and links it to a played game when ChatImpl.chatIdToGameId maps the chat id to
     * one the user is playing. getPlayedGameById returns null when there is no such game, and that
     * null is passed through. A missing minml stays null.
     */
    public static ChatImpl parseChat(Object expectedChatParamsMap, SystemUserImpl currentUser) {
        try {
            Map chat = (Map) expectedChatParamsMap;

            String id = (String) chat.get("id");
            String name = (String) chat.get("name");
            String welcomeMsg = (String) chat.get("message");
            Boolean onlyMods = (Boolean) chat.get("modonly");
            Long reqML = (Long) chat.get("minml");
            Boolean moderated = (Boolean) chat.get("moderated");
            Boolean monitored = (Boolean) chat.get("monitored");

            GameImpl game = currentUser.getPlayedGameById(ChatImpl.chatIdToGameId(id));

            return new ChatImpl(
                    id,
                    name,
                    welcomeMsg,
                    onlyMods,
                    reqML != null ? (int) (long) reqML : null,
                    moderated,
                    monitored,
                    currentUser,
                    game,
                    null,
                    null);

        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Room", x);
        }
    }

    /**
     * Immutable holder for the parsed parts of an admin message. The sender may be null when the
     * message has no "from" map. The target is always set, because parseAdminMessage parses "to"
     * unconditionally.
     */
    public static class AdminMessage {
        private UserImpl sender;
        private UserImpl target;
        private String reason;
        private String txt;
        private Long period;

        public AdminMessage(UserImpl sender, UserImpl target, String reason, String txt, Long period) {
            this.sender = sender;
            this.target = target;
            this.reason = reason;
            this.txt = txt;
            this.period = period;
        }

        public UserImpl getSender() {
            return sender;
        }

        public UserImpl getTarget() {
            return target;
        }

        public String getReason() {
            return reason;
        }

        public String getTxt() {
            return txt;
        }

        public Long getPeriod() {
            return period;
        }
    }

    /**
     * Parses an admin message. The "from" user is optional, but "to" is always passed to
     * parseUser, so a missing target makes the parse fail. messageType is used only to label the
     * error.
     */
    public static AdminMessage parseAdminMessage(Object expectedParamsMap, LiveChessClient.AdminMessageType messageType) {
        try {
            Map map = (Map) expectedParamsMap;

            Map from = (Map) map.get("from");
            Map to = (Map) map.get("to");
            String reason = (String) map.get("reason");
            String txt = (String) map.get("txt");
            Long period = (Long) map.get("period");

            UserImpl uFrom = from != null ? parseUser(from) : null;
            UserImpl uTo = parseUser(to);

            return new AdminMessage(uFrom, uTo, reason, txt, period);
        } catch (Exception x) {
            throw new HandlerException("Unable to parse Admin Message: " + messageType, x);
        }
    }

    /**
     * Builds a public event. The standard keys are mapped to constructor arguments, and every
     * other key is passed through unchanged as an extra parameter. Any failure, including an
     * unknown or missing type, becomes HandlerException.
     */
    public static PublicEventImpl parsePublicEvent(Object expectedPublicEventParamsMap, SystemUserImpl currentUser) {
        try {
            Map event = (Map) expectedPublicEventParamsMap;

            String type = (String) event.get("type");
            String id = (String) event.get("id");
            String title = (String) event.get("title");
            Object[] users = (Object[]) event.get("users");
            String status = (String) event.get("status");
            String date = (String) event.get("date");
            String servertime = (String) event.get("servertime");

            // Users are keyed by username in insertion order. A duplicate username replaces the
            // earlier user but keeps its first position, so the resulting collection holds one
            // user per name.
            Map<String, User> userMap = new LinkedHashMap<String, User>();
            if (users != null && users.length > 0) {
                for (Object userObject : users) {
                    UserImpl user = parseUser(userObject);
                    userMap.put(user.getUsername(), user);
                }
            }

            // These are the keys consumed directly. Any key outside this set is copied into
            // extraParams.
            Set<String> basicParamNames = new HashSet<String>();
            basicParamNames.add("type");
            basicParamNames.add("id");
            basicParamNames.add("title");
            basicParamNames.add("users");
            basicParamNames.add("status");
            basicParamNames.add("servertime");
            basicParamNames.add("date");

            Map<String, Object> extraParams = new HashMap<String, Object>();
            for (Object paramName : event.keySet()) {
                if (!basicParamNames.contains(paramName.toString())) {
                    extraParams.put(paramName.toString(), event.get(paramName));
                }
            }

            // The type is upper-cased so that a lower-case code matches an enum constant name;
            // "abc" is looked up as "ABC". The extras map is passed as null instead of empty when
            // nothing beyond the standard keys arrived.
            return new PublicEventImpl(id,
                    PublicEventType.valueOf(type.toUpperCase()),
                    title,
                    userMap.values(),
                    status,
                    servertime,
                    date,
                    !extraParams.isEmpty() ? extraParams : null);

        } catch (Exception x) {
            throw new HandlerException("Unable to parse Public Event", x);
        }
    }

}
