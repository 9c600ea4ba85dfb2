/*
 * Declares one comparison used to order prioritized objects.
 */
package app.labels;

interface Prioritized {
    int compareTo(Prioritized other);
}
