/*
 * Capabilities that a client turns on or off through setSupportedClientFeature.
 */
package com.dorvolio.live.client;

public enum ClientFeature {

    GenericChatSupport,
    PublicChats,
    PrivateChats,
    GenericGameSupport,
    MultiGames,
    GameObserve,
    MultiGameObserve,
    Tournaments,
    ExamineBoards,
    AdminService,
    AnnounceService,
    PingService;

}
