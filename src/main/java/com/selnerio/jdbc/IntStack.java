package com.selnerio.jdbc;

/**
 * Stack of primitive integer values.
 * Does not box values into objects.
 */
class IntStack {

    /**
     * Owning connection.
     */
    private final Connection connection;

    /**
     * Stack data.
     */
    private int elements[];

    /**
     * Number of integers in the stack.
     */
    private int size;

    /**
     * Initializes stack.
     */
    IntStack(Connection connection) {
        this.connection = connection;
        size = 0;
    }

    /**
     * Pushes number onto stack.
     */
    synchronized void push(int number) {
        if (elements == null || size + 1 > elements.length) {
            // Grows to twice the size plus 10: the first push allocates 10 slots, and the eleventh
            // push grows the array to 30.
            int newSize = size * 2 + 10;
            int newStack[] = new int[newSize];
            if (size > 0)
                System.arraycopy(elements, 0, newStack, 0, size);
            elements = newStack;
        }

        elements[size++] = number;
    }

    /**
     * Removes number in stack.
     */
    synchronized void remove(int number) {
        if (size > 0) {
            // Only the first match below the top is removed. The top element fills its slot, so
            // order is not kept.
            for (int i = 0; i < size - 1; i++) {
                if (elements[i] == number) {

                    // Copy last element over the given one.
                    elements[i] = elements[--size];
                    return;
                }
            }

            // If it is the last element... we can simply lower size
            if (elements[size - 1] == number)
                size--;
            
            // The array is released only when the top was the sole element. A number not in the
            // stack changes nothing.
            if(size == 0)
                elements = null;
        }
    }

    /**
     * Pops top number from stack.
     */
    synchronized int pop() {
        // An empty stack yields 0, indistinguishable from a pushed 0.
        int top = 0;
        if (size > 0) {
            top = elements[--size];
        }
        return top;
    }

    /**
     * Clears stack.
     */
    synchronized void clear() {
        size = 0;
    }
}
