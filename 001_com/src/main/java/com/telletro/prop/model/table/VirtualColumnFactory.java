/*
 * Turns a text expression such as "add(a, b)" into a VirtualColumn by reflection.
 * buildVirtualColumn runs three steps in order: parseFunction splits the function name from its
 * comma-separated arguments, findClass turns the name into a class in this package, and
 * instantiate tries that class's public constructors. For each constructor, matchParameters
 * converts the string arguments to the constructor's parameter types. The steps pass their results
 * through instance fields, which is why buildVirtualColumn is synchronized; a failing step records
 * a message for getLastError and makes buildVirtualColumn return null.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.ReflectionTools;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualColumnFactory
{
    private String function;
    private String[] args;
    private Class cls;
    private Object instance;
    private Object[] parameters;
    private RenderableTableModel.ColumnType columnType;
    private String name;

    /**
     * Message from the last failed step; reset to null at the start of each build.
     */
    private String lastError;

    protected VirtualColumnFactory()
    {
    }

    /**
     * Must match the whole expression: a word, then everything from the first "(" to the final
     * ")". For "add( a , b )" this gives function "add" and arguments "a" and "b" after trimming;
     * "add()" gives a single empty argument.
     */
    private Pattern functionPattern = Pattern.compile("^(\\w+)\\((.*)\\)");

    protected boolean parseFunction(
        final String exp)
    {
        Matcher m = functionPattern.matcher(exp);

        if (m.matches())
        {
            function = m.group(1);
            args = m.group(2).split(",");

            for (int i = 0; i < args.length; ++i)
                args[i] = args[i].trim();

            return true;
        }
        else
        {
            lastError = "Cannot parse expression \"" + exp + "\"";

            return false;
        }
    }

    // Maps a function name such as "add" to <this package>.AddVirtualColumn
    protected boolean findClass()
    {
        // The pattern requires at least one word character, so charAt(0) exists; "add" becomes
        // "Add".
        String clsName = Character.toUpperCase(function.charAt(0)) + function.substring(1);

        clsName = getClass().getName().substring(0, getClass().getName().lastIndexOf('.') + 1) + clsName + "VirtualColumn";

        try
        {
            cls = Class.forName(clsName);
        }
        catch (ClassNotFoundException e)
        {
            lastError = "Cannot find class \"" + clsName + "\"";

            return false;
        }

        return true;
    }

    /**
     * The element type is the boxed component type, so the result can be cast to Object[] in
     * matchParameters and a failed conversion can be stored as null.
     */
    protected Object mapStringsToObjects(final String[] s, final Class target)
    {
        Class cls = ReflectionTools.boxedIfPrimitive(target.getComponentType());

        Object myArray = Array.newInstance(cls, s.length);

        for (int i = 0; i < s.length; ++i)
        {
            Object o = mapStringToObject(s[i], target.getComponentType());

            Array.set(myArray, i, o);
        }

        return myArray;
    }

    protected Object mapStringToObject(
        final String s,
        final Class target)
    {
        Class boxedTarget = ReflectionTools.boxedIfPrimitive(target);
        boolean boxed = !target.equals(boxedTarget);
        Object obj = null;

        // Writes a trace line to standard error on every conversion attempt, String targets
        // included.
        System.err.println("Map \"" + s + "\" to a " + target.getName());

        // String parameters take the argument text unchanged; other types need a public
        // constructor taking one String, e.g. "2.5" for double becomes new Double("2.5").
        if (target == String.class)
            return s;

        try
        {
            Constructor c = boxedTarget.getConstructor(new Class[] {
                String.class
            });

            if (c == null)
                return null;

            try
            {
                // Any reflective failure, including a constructor rejecting the text (e.g. "abc"
                // as a number), yields null, which matchParameters treats as a mismatch.
                obj = c.newInstance(new Object[] {
                    s
                });

                return obj;
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
            catch (InstantiationException e)
            {
                return null;
            }
            catch (IllegalAccessException e)
            {
                return null;
            }
            catch (InvocationTargetException e)
            {
                return null;
            }
        }
        catch (SecurityException e)
        {
            return null;
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    // Accepts constructors shaped (String name, ColumnType type, ...); a trailing
    // array parameter absorbs all remaining arguments.
    protected boolean matchParameters(
        final Class[] parameterTypes)
    {
        if (parameterTypes.length < 2)
            return false;

        if (!parameterTypes[0].equals(String.class) || !parameterTypes[1].equals(RenderableTableModel.ColumnType.class))
            return false;

        // Rebuilt for every constructor tried; instantiate uses it only right after a true result.
        parameters = new Object[parameterTypes.length];

        parameters[0] = name;
        parameters[1] = columnType;

        // Every parameter after the first two needs an argument; surplus arguments are ignored
        // unless the last parameter is an array.
        if (args.length < parameters.length - 2)
            return false;

        for (int i = 2; i < parameters.length; ++i)
        {
            if (parameterTypes[i].isArray() && i >= parameterTypes.length - 1)
            {
                // Worked example: for parameters (String, ColumnType, String, String[]) and
                // arguments "x", "y", "z", i=2 maps "x" and i=3 copies 3-(3-2)=2 arguments, "y"
                // and "z", into the array.
                String[] remainingArgs = new String[args.length - (i - 2)];
                System.arraycopy(args, i - 2, remainingArgs, 0, args.length - (i - 2));
                parameters[i] = mapStringsToObjects(remainingArgs, parameterTypes[i]);

                for (Object o : (Object[]) parameters[i])
                    if (o == null)
                        return false;
            }
            else
            {
                parameters[i] = mapStringToObject(args[i - 2], parameterTypes[i]);

                if (parameters[i] == null)
                    return false;
            }
        }

        return true;
    }

    protected boolean instantiate()
    {
        Constructor[] constructors = cls.getConstructors();

        // The first constructor whose parameters match wins, and Class.getConstructors returns
        // them in no particular order. An exception from the chosen constructor ends the search
        // instead of trying the next one.
        for (Constructor c : constructors)
        {
            Class[] parameterTypes = c.getParameterTypes();

            if (matchParameters(parameterTypes))
            {
                try
                {
                    instance = c.newInstance(parameters);

                    return true;
                }
                catch (IllegalArgumentException e)
                {
                    lastError = e.getMessage();

                    return false;
                }
                catch (InstantiationException e)
                {
                    lastError = e.getMessage();

                    return false;
                }
                catch (IllegalAccessException e)
                {
                    lastError = e.getMessage();

                    return false;
                }
                catch (InvocationTargetException e)
                {
                    lastError = e.getMessage();

                    return false;
                }
            }
        }

        // Every entry of args is a String, so this lists java.lang.String once per argument.
        lastError = "No constructors for " + cls.getCanonicalName() + " taking";

        for (int i = 0; i < args.length; ++i)
        {
            lastError += " " + args[i].getClass().getName();
        }

        return false;
    }

    public String getLastError()
    {
        return lastError;
    }

    public synchronized VirtualColumn buildVirtualColumn(
        final String name,
        final RenderableTableModel.ColumnType columnType,
        final String expression)
    {
        // Cleared first so getLastError describes only this call.
        lastError = null;

        VirtualColumn vc = null;

        this.name = name;
        this.columnType = columnType;

        if (!parseFunction(expression))
            return null;

        if (!findClass())
            return null;

        if (!instantiate())
            return null;

        // Per-build fields are cleared only on success; instance keeps the last built column.
        args = null;
        cls = null;
        function = null;
        this.name = null;
        this.columnType = null;
        parameters = null;

        // A found class that does not implement VirtualColumn makes this cast throw
        // ClassCastException.
        return (VirtualColumn) instance;
    }

    /**
     * Prints the public constructors of the primitive double class, which has none, then tries an
     * Add column with one argument and prints the error, if any, and the result, which is null on
     * failure.
     */
    public static void main(String args[])
    {
        for (Constructor c : double.class.getConstructors())
        {
            System.err.println(c);
        }

        VirtualColumnFactory vcf = new VirtualColumnFactory();

        VirtualColumn vc =
                vcf.buildVirtualColumn("", RenderableTableModel.ColumnType.Cents, "Add(arg1)");

        if (vc == null)
        {
            System.err.println(vcf.lastError);
        }

        System.err.println(vc);
    }
}
