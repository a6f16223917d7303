/*
 * Finds a method by name on a target object when the Signal is built, reshapes the argument array
 * to fit that method, and later calls it reflectively. The constructor scans only the methods
 * declared by the target's runtime class. It takes the first one whose name matches and whose
 * parameters accept the arguments directly, or after packing trailing arguments into an Object[]
 * for an array-typed last parameter, or after spreading a trailing Object[] argument into separate
 * parameters. fits() decides whether one argument suits one parameter. invoke() relies on the
 * constructor having succeeded and passes the stored args, rethrowing what the called method
 * throws.
 */
package com.renvevex.libballyhooj;

import com.renvevex.libballyhooj.exceptions.SignalException;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import timber.log.Timber;

public class Signal {

    /**
     * getDeclaredMethods is called on this object's runtime class, so a method declared only in a
     * superclass is never found.
     */
    public Object target;
    /**
     * Starts as the constructor's arguments; a packing or expansion match replaces it with a new
     * array shaped to the chosen method's parameters, and that array is what invoke() passes.
     */
    public Object[] args;
    /**
     * Never null once the constructor returns, because it throws SignalException when no declared
     * method matches.
     */
    public Method method;

    public Signal(Object target, String method, Object ...args) throws SignalException {
        this.target = target;
        this.args = args;

        /* Find the right method with the right number of parameters and have args be compatible. */
        boolean match;

        Timber.v("Searching for method: %s", method);
        for (Object a : args) {
            Timber.v("  %s", a);
        }

        // getDeclaredMethods returns methods in no particular order, so when several overloads
        // fit, which one is chosen is not fixed.
        search:
        for (Method m : this.target.getClass().getDeclaredMethods()) {
            if (method.equals(m.getName())) {

                Class<?>[] params = m.getParameterTypes();

                Timber.v("args: " + this.args.length + "  m.params: " + params.length);

                // Zero arguments against zero parameters matches at once, with no type checks.
                if ((this.args == null || this.args.length == 0) && (params.length == 0)) {
                    Timber.d("found a method with no prameters");
                } else if (this.args.length != params.length || (params.length > 0 && params[params.length - 1].isAssignableFrom(Object[].class)) || (this.args.length > 0 && this.args[this.args.length - 1] instanceof Object[])) {
                    Timber.v("found a method with different parameters, checking for varargs or expansion");

                    match = false;

                    // Equal counts are first tried as a direct match, so an Object[] argument for
                    // an Object[] parameter is passed as is, without packing.
                    if (this.args.length == params.length) {

                        match = true;
                        Timber.v("found matching number of parameters");

                        for (int i = 0; i < this.args.length; i++) {
                            if (!fits(params[i], this.args[i])) {
                                Timber.d(">>>>>>> param " + i + " is a " + params[i].getClass());
                                Timber.d(">>>>>>> mArgs " + i + " is a " + nullToEmpty(this.args[i]).getClass());
                                Timber.v("but found incorrect parameter type");
                                match = false;
                                break;

                            }

                        }

                        if (match) {
                            Timber.v("found an arg match");
                        }

                    }

                    if (!match) {
                        // Example: foo(String, Object[]) with ("a", 1, 2) has 3 args for 2 params;
                        // "a" fits String, so args become ["a", [1, 2]]. Only the leading
                        // parameters are checked with fits(); packed items are not.
                        if (params.length > 0 && params[params.length - 1].isAssignableFrom(Object[].class)) {

                            /* If the original parameter list has at least one parameter and
                            that parameter is of type Object[], then this method takes
                            VarArgs.
                            Therefore, try to pack the trailing arguments into an array.
                             */

                            Timber.v("This method takes varargs, will try to modify parameters");

                            // Zero trailing items are allowed: ("a") for foo(String, Object[])
                            // passes this check and gets an empty array, as 1 - (2 - 1) = 0.
                            if (this.args.length < params.length - 1) {
                                Timber.v("Not enough base parameters");
                                continue search;
                            }

                            for (int i = 0; i < params.length - 1; i++) {
                                if (!fits(params[i], this.args[i])) {
                                    Timber.v("Base parameter didn't match");
                                    continue search;
                                }
                            }

                            /* Everything looks ready to go.  Just need to translate args into a format
                            that would work.
                             */
                            Object[] newArgs = new Object[params.length];
                            System.arraycopy(this.args, 0, newArgs, 0, params.length - 1);
                            Object[] varargs = new Object[Math.max(0, this.args.length - (params.length - 1))];
                            System.arraycopy(this.args, params.length - 1, varargs, 0, varargs.length);
                            newArgs[params.length - 1] = varargs;
                            this.args = newArgs;

                            Timber.v("successfully modified parameters");


                        } else if (this.args.length > 0 && (this.args[this.args.length - 1] instanceof Object[])) {

                            /* If the last argument is an array, let's try to expand its items
                            and use those as though they were individual arguments.
                             */

                            Timber.v("Trying to expand the arguments for this method");

                            // Example: bar(int, String) with (1, new Object[]{"x"}) gives 2 - 1 +
                            // 1 = 2, equal to the parameter count, so args become [1, "x"]. Spread
                            // items are not checked with fits(), so a type mismatch shows up only
                            // in invoke() as IllegalArgumentException.
                            Object[] mArgs = (Object[]) this.args[this.args.length - 1];

                            if ((this.args.length - 1 + mArgs.length) != params.length) {
                                Timber.v("unable to expand arguments");
                                continue search;
                            } else {
                                Object[] newArgs = new Object[params.length];
                                System.arraycopy(this.args, 0, newArgs, 0, this.args.length - 1);
                                // args here is the constructor parameter, which still equals
                                // this.args because nothing in this branch has replaced it yet.
                                System.arraycopy(mArgs, 0, newArgs, args.length - 1, mArgs.length);
                                this.args = newArgs;
                                Timber.v("successfull expanded the parameters");
                            }
                        } else {
                            Timber.v("No varargs or expanding available");
                            // Sits directly in the method loop, so it acts like continue search.
                            continue;
                        }

                    }

                } else {
                    Timber.v("found matching number of parameters");

                    // Reached only with equal counts and no array involved, so every argument must
                    // fit its parameter.
                    for (int i = 0; i < this.args.length; i++) {
                        // Same check as in the equal-count branch above.
                        if (!fits(params[i], this.args[i])) {
                            Timber.d(">>>>>>> param " + i + " is a " + params[i].getClass());
                            Timber.d(">>>>>>> mArgs " + i + " is a " + nullToEmpty(this.args[i]).getClass());
                            Timber.v("but found incorrect parameter type");
                            continue search;
                        }
                    }
                }

                // The first method to pass the checks wins; later overloads with the same name are
                // not examined.
                this.method = m;
                break;

            }

        }

        if (this.method == null) {
            Timber.d("Signal: NoSuchMethod: %s", method);
            throw new SignalException("No such method: " + method + "===");
        }

    }

    /**
     * Used only in the log lines; the stored args keep their nulls.
     */
    public final Object nullToEmpty(Object o) {
        return o == null ? "" : o;
    }

    /**
     * A null argument fits any parameter but a primitive one, and a boxed argument fits its
     * primitive parameter, as invoke() unboxes it.
     */
    public static boolean fits(Class<?> param, Object arg) {
        if (arg == null) return !param.isPrimitive();
        // Example: an int parameter wraps to Integer, so Integer 5 fits but Long 5L does not, as
        // no widening is applied.
        return (param.isPrimitive() ? MethodType.methodType(param).wrap().returnType() : param).isInstance(arg);
    }

    public Object invoke() throws Exception {
        Object o;

        try {
            // getDeclaredMethods includes private methods, and this lets invoke() call them.
            method.setAccessible(true);
            o = method.invoke(target, args);
        } catch (InvocationTargetException ite) {
            // Unwraps the called method's own throwable so callers see it directly rather than the
            // reflection wrapper.
            if (ite.getTargetException() instanceof Error) {
                throw (Error) ite.getTargetException();
            }
            throw (Exception) ite.getTargetException();
        } catch (IllegalAccessException | IllegalArgumentException iae) {
            // Reflection failures, such as spread or packed items of the wrong type, pass through
            // unchanged.
            throw iae;
        }

        return o;
    }

}
