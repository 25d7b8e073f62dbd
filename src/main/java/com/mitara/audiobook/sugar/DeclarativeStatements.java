package com.mitara.audiobook.sugar;

/**
 * A Collection of static methods for Declarative statements.
 * <br/><br/>
 * <b>IMPORTANT DISCLAIMER:</b> <br/> Special care should be made when using any of these statements.
 */
public class DeclarativeStatements {

    /***
     * This method is used as an 'if' statements. If the argument passed
     * is true, the Behaviors provided will be executed.
     *
     * @param statement A boolean expression.
     * @param behaviors The Behaviors to be executed if the expression returns true.
     * @return An Otherwise used in conjunction with the given Else.
     */
    public static Otherwise given(boolean statement, Runnable... behaviors) {
        if (statement) {
            for (Runnable behavior : behaviors)
                behavior.run();
        }

        // Otherwise is armed only when statement was false. A true statement runs every behavior
        // in order and leaves otherwise() inert, so exactly one branch runs.
        return new Otherwise(!statement);
    }

    /***
     * This class is used in accompaniment with the given method. When called,
     * if the given expression returned false, the Behavior will be executed.
     */
    public static class Otherwise {
        private final boolean shouldExecute;

        public Otherwise(boolean shouldExecute) {
            this.shouldExecute = shouldExecute;
        }

        public void otherwise(Runnable other) {
            // Runs other at most once, and never after a true given.
            if (shouldExecute) other.run();
        }
    }

    /***
     * This method is used as an 'if' statements, however it's
     * purpose is to only execute those items if the boolean statement is false.
     * If e.g. an object is null, we can check this object, if false -
     * execute some given behaviours.
     *
     * @param statement A boolean expression.
     * @param then The Behaviour to be executed if the expression returns false.
     */
    public static void unless(boolean statement, Runnable then) {
        // then is only dereferenced when statement is false.
        if (!statement)
            then.run();
    }

    /***
     * Interface for the during method, supplying the condition that is re-evaluated
     * on every iteration.
     */
    public interface Checkable {
        boolean check();
    }

    /***
     * This method is used like a 'while' loop, however it's
     * purpose is to execute only Behavior Methods.
     *
     * @param statement A Checkable, whose method will return a boolean.
     * @param then The Behavior to be executed while the expression returns true.
     */
    public static void during(Checkable statement, Runnable then) {
        // check() is re-evaluated before each pass, so then must change what it reads or the loop
        // never ends. A false first check runs nothing.
        while (statement.check()) {
            then.run();
        }
    }
}
