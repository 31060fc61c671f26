/*
 * A mutable holder that pairs an int action code with a payload of any type; the no-argument form
 * leaves action at 0 and content null until they are set.
 */
package com.zalrevio.apploglib;

/**
 * One job for LogRunner: action 0 writes, 1 uploads, 2 stops the runner.
 */
public class LogTask<T> {
    private int action;
    private T content;

    public LogTask() {
    }

    public LogTask(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}
