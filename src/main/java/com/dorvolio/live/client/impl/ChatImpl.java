package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserRoleEnum;

/**
 * A chat room whose kind is encoded in the first character of its id: G player, O observer, R
 * public, C private, E examine board, T tournament. For game, examine and tournament chats, the
 * rest of the id is the numeric id of that object.
 */
public class ChatImpl implements Chat {
    //------------------------ CONSTANTS ----------------------

    public static final String ID_PREFIX_FOR_PLAYER_CHAT = "G";
    public static final String ID_PREFIX_FOR_OBSERVER_CHAT = "O";
    public static final String ID_PREFIX_FOR_PUBLIC_CHAT = "R";
    public static final String ID_PREFIX_FOR_PRIVATE_CHAT = "C";
    public static final String ID_PREFIX_FOR_EXAMINE_CHAT = "E";
    public static final String ID_PREFIX_FOR_TOURNAMENT_CHAT = "T";

    //------------------------ FIELDS ----------------------

    /**
     * This is the reserved id of the Chat;
     */
    private String id;
    /**
     * The name of the Chat
     */
    private String name;
    /**
     * A welcome message about the Chat
     */
    private String welcomeMessage;
    /**
     * If set to true, only moderators can participate.
     */
    private Boolean moderatorsOnly;
    /**
     * The required membership level for the Chat
     */
    private Integer requiredMembershipLevel;
    /**
     * Whether the Chat is moderated
     */
    private Boolean moderated;
    /**
     * Whether the Chat is monitored
     */
    private Boolean monitored;

    /**
     * The User who created this chat -
     */
    private User user;
    /**
     * The Game for which was created this chat - (when playing / observing)
     */
    private Game game;
    /**
     * The Examine board for which was created this chat
     */
    private ExamineBoard examineBoard;
    /**
     * The tournament for which was created this chat
     */
    private Tournament tournament;

    //------------------------ CONSTRUCTORS ----------------------

    /**
     * @param id the chat id
     */
    public ChatImpl(String id) {
        this(id, null);
    }

    /**
     * @param id   the chat id
     * @param name the name of the chat
     */
    public ChatImpl(String id, String name) {
        this(id, name, null);
    }

    /**
     * @param id   the chat id
     * @param name the name of the chat
     * @param user the user who created the Chat
     */
    public ChatImpl(String id, String name, User user) {
        this(id, name, user, (Game) null);
    }

    /**
     * @param id   the chat id
     * @param name the name of the chat
     * @param user the user who created the Chat
     * @param game the game that was this Chat created for
     */
    public ChatImpl(String id, String name, User user, Game game) {
        this(id, name,
                null, null, null, null, null,
                user,
                game, null, null);
    }

    /**
     * @param id           the chat id
     * @param name         the name of the chat
     * @param user         the user who created the Chat
     * @param examineBoard the ExamineBoard that was this Chat created for
     */
    public ChatImpl(String id, String name, User user, ExamineBoard examineBoard) {
        this(id, name,
                null, null, null, null, null,
                user,
                null, examineBoard, null);
    }

    /**
     * @param id         the chat id
     * @param name       the name of the chat
     * @param user       the user who created the Chat
     * @param tournament the Tournament that was this Chat created for
     */
    public ChatImpl(String id, String name, User user, Tournament tournament) {
        this(id, name,
                null, null, null, null, null,
                user,
                null, null, tournament);
    }

    /**
     * @param id                      the unique id of this chat
     * @param name                    the name of the chat
     * @param welcomeMessage          the welcome message for this chat
     * @param moderatorsOnly          is this chat for moderators only
     * @param requiredMembershipLevel is the membership required for this chat
     * @param moderated               is this chat moderated
     * @param monitored               is this chat monitored
     * @param user                    the user who created the Chat
     * @param game                    the game that was this Chat created for
     * @param examineBoard            the ExamineBoard that was this Chat created for
     * @param tournament              the Tournament that was this Chat created for
     */
    public ChatImpl(String id, String name,
                    String welcomeMessage, Boolean moderatorsOnly,
                    Integer requiredMembershipLevel, Boolean moderated, Boolean monitored,
                    User user,
                    Game game, ExamineBoard examineBoard, Tournament tournament) {
        // No setter validates, so any argument, id included, may be stored as null.
        setId(id);
        setName(name);
        setWelcomeMessage(welcomeMessage);
        setModeratorsOnly(moderatorsOnly);
        setRequiredMembershipLevel(requiredMembershipLevel);
        setModerated(moderated);
        setMonitored(monitored);
        setUser(user);
        setGame(game);
        setExamineBoard(examineBoard);
        setTournament(tournament);
    }


    //------------------------ INTERFACE METHODS ----------------------

    //------------------------ Interface Chat ----------------------

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    @Override
    public Boolean isModeratorsOnly() {
        return moderatorsOnly;
    }

    /**
     * @param moderatorsOnly may be null
     */
    public void setModeratorsOnly(Boolean moderatorsOnly) {
        this.moderatorsOnly = moderatorsOnly;
    }

    @Override
    public Integer getRequiredMembershipLevel() {
        return requiredMembershipLevel;
    }

    /**
     * @param requiredMembershipLevel may be null
     */
    public void setRequiredMembershipLevel(Integer requiredMembershipLevel) {
        this.requiredMembershipLevel = requiredMembershipLevel;
    }

    @Override
    public Boolean isModerated() {
        return moderated;
    }

    /**
     * @param moderated may be null
     */
    public void setModerated(Boolean moderated) {
        this.moderated = moderated;
    }

    @Override
    public Boolean isMonitored() {
        // A null flag reads as false here, whereas isModerated and isModeratorsOnly return null as
        // stored.
        return monitored != null && monitored;
    }

    /**
     * @param monitored may be null
     */
    public void setMonitored(Boolean monitored) {
        this.monitored = monitored;
    }

    @Override
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    @Override
    public ExamineBoard getExamineBoard() {
        return examineBoard;
    }

    public void setExamineBoard(ExamineBoard examineBoard) {
        this.examineBoard = examineBoard;
    }

    @Override
    public Tournament getTournament() {
        return tournament;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
    }

    /**
     * @return true if this channel is available to all users (independently of their roles)
     */
    @Override
    public boolean isPublicRoom() {
        // id must be non-null and non-empty, or substring(0, 1) throws NullPointerException or
        // StringIndexOutOfBoundsException. The same holds for every prefix check below.
        String idPrefix = id.substring(0, 1);
        // Observer, examine and tournament rooms count as public along with R rooms, so an
        // observer chat is both public and a game room. Player and private chats are not public.
        return ID_PREFIX_FOR_PUBLIC_CHAT.equals(idPrefix)
                || ID_PREFIX_FOR_OBSERVER_CHAT.equals(idPrefix)
                || ID_PREFIX_FOR_EXAMINE_CHAT.equals(idPrefix)
                || ID_PREFIX_FOR_TOURNAMENT_CHAT.equals(idPrefix);
    }

    /**
     * @return true if this channel is available only to those who are explicitly allowed (the owner of the channel
     *         and his invited guests)
     */
    @Override
    public boolean isPrivateRoom() {
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_PRIVATE_CHAT.equals(idPrefix);
    }

    /**
     * @return true if this channel is a player or an observer channel of a game
     */
    @Override
    public boolean isGameRoom() {
        String idPrefix = id.substring(0, 1);
        // Both sides of a game count: the player chat and the observer chat.
        return ID_PREFIX_FOR_PLAYER_CHAT.equals(idPrefix)
                || ID_PREFIX_FOR_OBSERVER_CHAT.equals(idPrefix);
    }

    /**
     * @return true if this channel is a player channel of a game
     */
    @Override
    public boolean isPlayerRoom() {
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_PLAYER_CHAT.equals(idPrefix);
    }

    /**
     * @return true if this channel is an observer channel of a game
     */
    @Override
    public boolean isObserverRoom() {
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_OBSERVER_CHAT.equals(idPrefix);
    }

    /**
     * @return true if this channel is an examine room
     */
    @Override
    public boolean isExamineRoom() {
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_EXAMINE_CHAT.equals(idPrefix);
    }

    /**
     * @return true if this channel is a tournament chat / discussion
     */
    @Override
    public boolean isTournamentRoom() {
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_TOURNAMENT_CHAT.equals(idPrefix);
    }

    //------------------------ OVERRIDDEN METHODS ----------------------

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                '{' +
                "id=" + (id != null ? '\"' + id + '\"' : null) +
                ", name=" + (name != null ? '\"' + name + '\"' : null) +
                ", moderatorsOnly=" + moderatorsOnly +
                ", requiredMembershipLevel=" + requiredMembershipLevel +
                ", moderated=" + moderated +
                ", monitored=" + monitored +
                ", user=" + (user != null ? user.getUsername() : null) +
                ", gameId=" + (game != null ? game.getId() : null) +
                ", examineBoardId=" + (examineBoard != null ? examineBoard.getId() : null) +
                ", tournamentId=" + (tournament != null ? tournament.getId() : null) +
                '}';
    }

    /**
     * Two Chat objects are considered to be equal if they have the same id.
     *
     * @param o another object
     * @return <code>true</code> if the given object is equal to this Chat
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatImpl chat = (ChatImpl) o;

        // Only id is compared, matching hashCode; name, user and the linked game, board or
        // tournament are ignored. This id must be non-null.
        return id.equals(chat.id);
    }

    /**
     * The calculation of the hash code is based on the id.
     *
     * @return the hash code of this Chat
     */
    @Override
    public int hashCode() {
        // Throws NullPointerException when id is null, so a ChatImpl needs an id before it goes
        // into a hash set or map.
        return id.hashCode();
    }


    //------------------------ STATIC METHODS ----------------------

    //------------------------ Utilities for Game Chat ----------------------

    /**
     * @param gameId   the id of the game
     * @param userRole the role of the user
     * @return the string channel id
     */
    public static String gameIdToChatId(Long gameId, UserRoleEnum userRole) {
        // Any role other than Observer, null included, gets the player prefix. Example: game 123
        // gives "O123" for an observer and "G123" otherwise. gameId must be non-null.
        return (userRole == UserRoleEnum.Observer ? ID_PREFIX_FOR_OBSERVER_CHAT : ID_PREFIX_FOR_PLAYER_CHAT) + gameId.toString();
    }

    /**
     * @param chatId string channel id
     * @return the id of the game
     */
    public static Long chatIdToGameId(String chatId) {
        String prefix = chatId.substring(0, 1);
        // Ids of other kinds return null instead of throwing.
        if (!ID_PREFIX_FOR_PLAYER_CHAT.equals(prefix) && !ID_PREFIX_FOR_OBSERVER_CHAT.equals(prefix)) {
            return null;
        }
        // The rest must parse as a long, so "G" alone or "Gx1" throws NumberFormatException.
        // Example: "O123" gives 123.
        return Long.parseLong(chatId.substring(1, chatId.length()));
    }

    /**
     * @param game     the Game object
     * @param userRole the role of the user
     * @param user     the user who created this chat
     * @return the ChatImpl object for the given params
     */
    public static ChatImpl createChatForGame(Game game, UserRoleEnum userRole, User user) {
        // Both the game and its id must be non-null. The id and name carry the role, so the player
        // and observer chats of one game differ.
        return new ChatImpl(gameIdToChatId(game.getId(), userRole),
                "Game " + game.getId() + " Chat - " + userRole,
                user, game);
    }

    //------------------------ Utilities for Examine Board Chats ----------------------

    /**
     * @param examineBoardId the id of the ExamineBoard
     * @return the string channel id
     */
    public static String examineBoardIdToChatId(Long examineBoardId) {
        // Example: board 45 gives "E45", which chatIdToExamineBoardId turns back into 45.
        return ID_PREFIX_FOR_EXAMINE_CHAT + examineBoardId.toString();
    }

    /**
     * @param chatId string channel id
     * @return the id of the examine board
     */
    public static Long chatIdToExamineBoardId(String chatId) {
        String prefix = chatId.substring(0, 1);
        // Only examine ids yield a number. The rest follows the same parse rules as
        // chatIdToGameId, so "E45" gives 45.
        if (ID_PREFIX_FOR_EXAMINE_CHAT.equals(prefix))
            return Long.parseLong(chatId.substring(1, chatId.length()));
        else
            return null;
    }

    /**
     * @param examineBoard the ExamineBoard object
     * @param user         the user who created this chat
     * @return the ChatImpl object for the given params
     */
    public static ChatImpl createChatForExamineBoard(ExamineBoard examineBoard, User user) {
        return new ChatImpl(examineBoardIdToChatId(examineBoard.getId()),
                "Examine Board " + examineBoard.getId() + " Chat - ",
                user, examineBoard);
    }

    //------------------------ Utilities for Tournament Chats ----------------------

    /**
     * @param tournamentId the id of the Tournament
     * @return the string channel id
     */
    public static String tournamentIdToChatId(Long tournamentId) {
        return ID_PREFIX_FOR_TOURNAMENT_CHAT + tournamentId.toString();
    }

    /**
     * @param chatId string channel id
     * @return the id of the tournament
     */
    public static Long chatIdToTournamentId(String chatId) {
        String prefix = chatId.substring(0, 1);
        // Only tournament ids yield a number: "T7" gives 7, and a non-numeric rest throws
        // NumberFormatException.
        if (ID_PREFIX_FOR_TOURNAMENT_CHAT.equals(prefix))
            return Long.parseLong(chatId.substring(1, chatId.length()));
        else
            return null;
    }

    /**
     * @param tournament the Tournament object
     * @param user       the user who created this chat
     * @return the ChatImpl object for the given params
     */
    public static ChatImpl createChatForTournament(Tournament tournament, User user) {
        return new ChatImpl(tournamentIdToChatId(tournament.getId()),
                "Tournament " + tournament.getId() + " Chat - ",
                user, tournament);
    }
}
