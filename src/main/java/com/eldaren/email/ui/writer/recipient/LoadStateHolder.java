/*
 * Mutable holder for one load state of the dropdown, starting at IDLE.
 */
package com.eldaren.email.ui.writer.recipient;

class LoadStateHolder {
    private State state = State.IDLE;

    State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    enum State {
        LOADING, IDLE, ERROR
    }
}
