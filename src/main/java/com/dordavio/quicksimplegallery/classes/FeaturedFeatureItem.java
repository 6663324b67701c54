/*
 * Plain data for one pager page; its fields are set directly and all start null.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * One page of the featured-features pager; imagePath is a path in the assets.
 */
public class FeaturedFeatureItem {
    public String title;
    public String description;
    public String imagePath;
}
