package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * The generated or hand-written X$$Injector of a class X: binds X's annotated layout, views,
 * clicks and resources.
 */
public interface Injector<T> {
    void inject(T host, Object root, Finder finder);
}
