/*
 * Connection states that TCPStateMachine stores in its public state field.
 */
package com.telnedex.webguard.netfilter.proxy;

public enum State {
    CONNECT_PENDING,
    CONNECTING_TO_SERVER,
    CONNECTED_TO_SERVER,
    DISCONNECTED,
    HALF_CLOSED_BY_APP,
    HALF_CLOSED_BY_SERVER,
}
