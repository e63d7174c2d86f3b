// Stand-in for the game client, for trying the launcher on this machine; not part of the launcher.
// It carries the main class name that RuneLiteBootstrap.getMainClass() returns, and only reports
// that it started and the classpath it was given.
package net.runelite.client;

public class RuneLite {
    /**
     * Prints two lines and returns at once, unlike the real client's main, which starts the game.
     */
    public static void main(String[] args) {
        System.out.println("Game client stand-in started");
        System.out.println("Classpath: " + System.getProperty("java.class.path"));
    }
}
