/*
 * Empty abstract layer between KeyInput and StatsCanvas; declares no members of its own.
 */
package unnamed;

public abstract class BaseCanvas extends KeyInput {
}
