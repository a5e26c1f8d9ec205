/*
 * Keeps a history of fragment ids, each with an optional extra such as a search query, on a
 * java.util.Stack.
 */
package net.norderio.androidapps.ui;

import java.util.Stack;

public class FragmentStack {

    private Stack<Entry> entries;

    public FragmentStack() {

        entries = new Stack<>();
    }

    public void push(int fragment, Object extra) {

        entries.push(new Entry(fragment, extra));
    }

    public Entry pop() {

        return entries.pop();
    }

    public int top() {

        // Returns -1 on an empty stack, so callers can test the top without checking for emptiness
        // first.
        return !entries.empty() ? entries.peek().fragment : -1;
    }

    /**
     * Unlike top, this and pop throw EmptyStackException on an empty stack; callers check top
     * first.
     */
    public Object topExtra() {

        return entries.peek().extra;
    }

    public void clear() {

        entries.clear();
    }

    public boolean has(int fragment) {

        for (Entry entry: entries) {
            if (entry.fragment == fragment) return true;
        }
        return false;
    }

    class Entry {
        public int fragment;
        public Object extra;

        Entry(int fragment, Object extra) {
            this.fragment = fragment;
            this.extra = extra;
        }
    }
}
