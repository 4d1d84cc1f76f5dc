/*
 * Holds an immutable triple of an activity component, a time and a float weight, with value
 * equality and a matching hash over all three fields. The String constructor parses a flattened
 * component name with ComponentName.unflattenFromString and passes the result to the main
 * constructor.
 */
package nl.welnofen.singers;

import android.content.ComponentName;

import java.math.BigDecimal;

/**
 * An activity component paired with a time and a weight.
 */
public final class ActivityWeight
{
    public final ComponentName component;
    public final long time;
    public final float weight;

    public ActivityWeight(final ComponentName component, final long time, final float weight)
    {
        this.component = component;
        this.time = time;
        this.weight = weight;
    }

    public ActivityWeight(final String component, final long time, final float weight)
    {
        // unflattenFromString returns null for a string it cannot parse, so component can be null;
        // equals, hashCode and toString all allow for that.
        this(ComponentName.unflattenFromString(component), time, weight);
    }

    public final boolean equals(final Object obj)
    {
        boolean equal;

        if (this == obj)
            equal = true;
        else if (null == obj)
            equal = false;
        else if (getClass() != obj.getClass())
            equal = false;
        else
        {
            final ActivityWeight other = (ActivityWeight)obj;

            // A null component equals only another null component; together the two tests cover
            // every null combination of this and other.
            if (null == component && null != other.component)
                equal = false;
            else if (null != component && !component.equals(other.component))
                equal = false;
            else if (time != other.time)
                equal = false;
            else if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
                equal = false;
            else
                equal = true;
        }

        return equal;
    }

    public final int hashCode()
    {
        int hash = 31 + ((null == component) ? 0 : component.hashCode());
        // The long time is folded into an int by XOR of its high and low 32 bits, the same formula
        // Long.hashCode uses.
        hash = 31 * hash + (int)(time ^ (time >>> 32));
        hash = 31 * hash + Float.floatToIntBits(weight);

        return hash;
    }

    public final String toString()
    {
        final StringBuilder buf = new StringBuilder();

        // new BigDecimal(weight) prints the exact binary value of the float, so a weight of 0.1f
        // appears as 0.100000001490116119384765625 rather than 0.1.
        buf.append('[').append("; activity:").append(component).append("; time:").append(time).append("; weight:").append(new BigDecimal(weight)).append(']');

        return buf.toString();
    }
}
