/*
 * A LinkedBlockingDeque whose queue-style inserts (offer, timed offer, add and put) go to the head
 * rather than the tail, so take and poll, which remove from the head, return the newest element
 * first.
 */
package com.sellelix.snapemoji.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = -4854985351588039351L;

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(e, timeout, unit);
    }

    @Override
    public boolean add(E e) {
        // Unlike the inherited add, a full deque makes this return false rather than throw.
        return super.offerFirst(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        super.putFirst(e);
    }
}
