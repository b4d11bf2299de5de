/*
 * Holds an office's display values, including an owner, a note and an active flag that Office
 * lacks, in a mutable object that setters or a builder can fill. The nested Builder takes the id
 * up front and collects the other values through chained with calls. build copies them into a new
 * OfficeView through the Builder's static read methods. Values never set stay null, or false for
 * active.
 */
package app.asset;

public class OfficeView
{
    private String status;
    private String label;
    private String id;
    private String owner;
    private String number;
    private String note;
    private String floor;
    private String description;
    private String name;
    private boolean active;

    public boolean isActive()
    {
        return this.active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getStatus()
    {
        return this.status;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getId()
    {
        return this.id;
    }

    public String getOwner()
    {
        return this.owner;
    }

    public String getNumber()
    {
        return this.number;
    }

    public String getNote()
    {
        return this.note;
    }

    public String getFloor()
    {
        return this.floor;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getName()
    {
        return this.name;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setFloor(String floor)
    {
        this.floor = floor;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The constructor is private, so outside this class an OfficeView is made only through
     * Builder.build. Each field is copied, so later changes to the builder do not affect views
     * already built.
     */
    private OfficeView(Builder builder)
    {
        this.id = Builder.readId(builder);
        this.name = Builder.readName(builder);
        this.number = Builder.readNumber(builder);
        this.description = Builder.readDescription(builder);
        this.floor = Builder.readFloor(builder);
        this.label = Builder.readLabel(builder);
        this.status = Builder.readStatus(builder);
        this.owner = Builder.readOwner(builder);
        this.note = Builder.readNote(builder);
        this.active = Builder.readActive(builder);
    }

    /**
     * Every with method sets one field and returns the same builder, so calls can be chained and
     * repeated; the last value set wins.
     */
    public static class Builder
    {
        private String status;
        private String label;
        private String id;
        private String owner;
        private String number;
        private String note;
        private String floor;
        private String description;
        private String name;
        private boolean active;

        /**
         * The outer constructor reads the builder through these static methods; each one returns
         * the stored value unchanged, or null if it was never set.
         */
        public static String readStatus(Builder builder)
        {
            return builder.status;
        }

        public static String readLabel(Builder builder)
        {
            return builder.label;
        }

        public static String readId(Builder builder)
        {
            return builder.id;
        }

        public static String readOwner(Builder builder)
        {
            return builder.owner;
        }

        public static String readNumber(Builder builder)
        {
            return builder.number;
        }

        public static String readNote(Builder builder)
        {
            return builder.note;
        }

        public static String readFloor(Builder builder)
        {
            return builder.floor;
        }

        public static String readDescription(Builder builder)
        {
            return builder.description;
        }

        public static String readName(Builder builder)
        {
            return builder.name;
        }

        public static boolean readActive(Builder builder)
        {
            return builder.active;
        }

        /**
         * The id is the only value the builder requires. There is no withId, so the id cannot be
         * changed once the builder exists.
         */
        public Builder(String id)
        {
            this.id = id;
        }

        /**
         * Each call makes a new view from the current values, so one builder can produce several
         * views.
         */
        public OfficeView build()
        {
            return new OfficeView(this);
        }

        public Builder withStatus(String status)
        {
            this.status = status;

            return this;
        }

        public Builder withLabel(String label)
        {
            this.label = label;

            return this;
        }

        public Builder withActive(boolean active)
        {
            this.active = active;

            return this;
        }

        public Builder withOwner(String owner)
        {
            this.owner = owner;

            return this;
        }

        public Builder withNumber(String number)
        {
            this.number = number;

            return this;
        }

        public Builder withNote(String note)
        {
            this.note = note;

            return this;
        }

        public Builder withName(String name)
        {
            this.name = name;

            return this;
        }

        public Builder withFloor(String floor)
        {
            this.floor = floor;

            return this;
        }

        public Builder withDescription(String description)
        {
            this.description = description;

            return this;
        }
    }
}
