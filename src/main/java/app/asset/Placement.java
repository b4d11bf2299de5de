/*
 * Describes a placement by floor code, code, category and label, and two placements are equal only
 * when all four fields match. Placement.Builder first searches the placements returned by
 * PDroidApp.getSessionManager(). It returns an existing instance that matches the floor code and
 * either the code or one of the added categories. Only when none matches does it create a new
 * Placement.
 */
package app.asset;

import com.bratenix.init.PDroidApp;

import java.util.ArrayList;
import java.util.Objects;

public class Placement
{
    private String floorCode = "";
    private String code = "";
    private String category = "";
    private String label = "";

    public Placement()
    {
        this.floorCode = "";
        this.code = "";
        this.category = "";
        this.label = "";
    }

    public String getCategory()
    {
        return this.category;
    }

    public String getLabel()
    {
        return this.label;
    }

    /**
     * Trims only the stored label and compares ignoring case; the argument is not trimmed.
     * Example: a stored " a1 " matches "A1" but not " A1".
     */
    public boolean matchesLabel(String label)
    {
        return this.label.trim().compareToIgnoreCase(label) == 0;
    }

    public String getCode()
    {
        return code;
    }

    public String getFloorCode()
    {
        return floorCode;
    }

    /**
     * Compares the four fields with Objects.equals, so two nulls count as equal; instances of
     * subclasses also pass the instanceof test.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Placement))
        {
            return false;
        }
        Placement placement = (Placement) obj;
        return Objects.equals(this.floorCode, placement.floorCode)
                && Objects.equals(this.code, placement.code)
                && Objects.equals(this.category, placement.category)
                && Objects.equals(this.label, placement.label);
    }

    public boolean isCodeEmpty()
    {
        return this.code.isEmpty();
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setFloorCode(String floorCode)
    {
        this.floorCode = floorCode;
    }

    public Placement(String floorCode, String code, String category, String label)
    {
        this.floorCode = floorCode;
        this.code = code;
        this.category = category;
        this.label = label;
    }

    /**
     * Only floor code and code come from the builder, so category and label keep their ""
     * initializers. The builder's categories are used only for matching in build.
     */
    public Placement(Builder builder)
    {
        this.floorCode = Builder.readFloorCode(builder);
        this.code = Builder.readCode(builder);
    }

    public static class Builder
    {
        private String floorCode;
        private String code;
        private ArrayList<String> categories;

        public static String readFloorCode(Builder builder)
        {
            return builder.floorCode;
        }

        public static String readCode(Builder builder)
        {
            return builder.code;
        }

        public Builder withCode(String code)
        {
            this.code = code;

            return this;
        }

        /**
         * Checks placements in iteration order, testing each one for an exact floor-and-code match
         * before a category match. So an earlier placement that matches by category is returned
         * ahead of a later exact match. Both cases need an equal floor code, and the result may be
         * a shared instance rather than a new one.
         */
        public Placement build()
        {
            for (Placement placement : PDroidApp.getSessionManager())
            {
                if (placement.getFloorCode().equals(this.floorCode) &&
                        placement.getCode().equals(this.code))
                {
                    return placement;
                }

                if (this.categories != null &&
                        placement.getFloorCode().equals(this.floorCode))
                {
                    for (String category : this.categories)
                    {
                        if (placement.getCode().equals(category))
                        {
                            return placement;
                        }
                    }
                }
            }

            return new Placement(this);
        }

        /**
         * Creates the list on first use. Duplicates are kept, and they only change how often a
         * code is tested.
         */
        public Builder addCategory(String category)
        {
            if (this.categories == null)
            {
                this.categories = new ArrayList<String>();
            }

            this.categories.add(category);

            return this;
        }

        public Builder withFloorCode(String floorCode)
        {
            this.floorCode = floorCode;

            return this;
        }
    }
}
