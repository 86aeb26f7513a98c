package com.solladex.applock.util;

import java.util.ArrayList;

public class ListUtils
{
    /**
     * Returns a new instance of a generic ArrayList.
     * @param <E> The element type of the list.
     * @return A new instance of an ArrayList.
     */
    public static <E> ArrayList<E> newList()
    {
        // Lets the element type be inferred from the assignment target.
        return new ArrayList<E>();
    }
}
