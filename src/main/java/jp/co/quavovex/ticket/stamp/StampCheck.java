/*
 * Recognizes a set of touch points as one of a fixed list of registered stamp layouts, comparing
 * shapes without regard to their position, rotation or size. The constructor fills
 * mCoordinatesPointsList with 24 four-point layouts and sets mStampGroups, which supplies the
 * matching tolerance. checkMatchStampNew walks the layouts in order, converts each one to PointF
 * and passes it with the input to checkMatchPoints. checkMatchPoints builds sorted angle/radius
 * descriptors for both sides with getScore and compares them element by element. All state is set
 * in the constructor, so a new instance is ready to match straight away.
 */
package jp.co.quavovex.ticket.stamp;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless after construction: checkMatchStampNew only reads the layouts and the threshold, so
 * repeated calls with the same points give the same result.
 */
public class StampCheck {

  /**
   * Source of the tolerance read in checkMatchPoints; if it is null or its threshold lies outside
   * [0, 1], the fixed default of 0.05 is used instead.
   */
  private StampGroups mStampGroups;
  /**
   * Registered layouts; a layout's position in this list plus one is the value checkMatchStampNew
   * returns for it, so reordering entries changes the returned ids.
   */
  private List<List<StampCoordinates>> mCoordinatesPointsList = new ArrayList<List<StampCoordinates>>();
  /**
   * getScore measures everything from the centroid, so adding this to every coordinate of a layout
   * moves it without changing its shape; only layouts where some coordinates include it and others
   * do not are reshaped by it.
   */
  private static final int BASE_POINT_OFFSET_IN_GRID = 1;

  // Returns the 1-based index of the first registered stamp whose shape matches the given points, or -1.
  public long checkMatchStampNew(List<PointF> points) {
    // Input with fewer than three points also ends with -1, because the size test below rejects
    // every layout.
    if (points == null || mCoordinatesPointsList == null) {
      return -1;
    }
    // Counts every layout, including ones skipped for a size mismatch, so the returned number
    // always equals list position + 1.
    long i = 1;
    for (List<StampCoordinates> stampCoordinates : mCoordinatesPointsList) {
      // checkMatchPoints indexes both descriptor lists by the same position, so the two point
      // counts must match; with the current four-point layouts, only four-point input can match.
      if (points.size() > 2 && stampCoordinates.size() == points.size()) {
        List<PointF> legion = new ArrayList<PointF>();
        for (StampCoordinates pt : stampCoordinates) {
          legion.add(new PointF(pt.getX(), pt.getY()));
        }
        // The first matching layout wins, so when two layouts both fall within tolerance the
        // earlier registration decides the result.
        if (checkMatchPoints(legion, points)) {
          return i;
        }
      }
      i++;
    }
    return -1;
  }

  /**
   * Tries every descriptor of the layout against every descriptor of the input and returns true on
   * the first pair whose entries all agree. Angle differences are taken as a fraction of a full
   * turn and radius differences as plain differences of distance ratios. With the default 0.05,
   * angles may differ by up to about 0.314 rad (18°) and radius ratios by up to 0.05, for example
   * 1.00 against 1.04.
   */
  private boolean checkMatchPoints(List<PointF> legion, List<PointF> token) {
    List<List<PointScore>> legionScores = getScore(legion);
    List<List<PointScore>> tokenScores = getScore(token);
    float threshold = 0.05f;
    float threshold2 = 0.05f;
    // Only a threshold in [0, 1] replaces the defaults; the same value is used for both the angle
    // and radius tolerance.
    if (mStampGroups != null && (mStampGroups.getThreshold() >= 0 && mStampGroups.getThreshold() <= 1)) {
      threshold = mStampGroups.getThreshold();
      threshold2 = mStampGroups.getThreshold();
    }
    for (List<PointScore> l : legionScores) {
      // i is declared outside the inner loop so the check below can tell whether the loop ran to
      // the end or stopped early.
      int i, count = l.size();
      for (List<PointScore> t : tokenScores) {
        for (i = 0; i < count; i++) {
          // Both lists come out of getScore sorted by angle, so index i pairs the i-th smallest
          // angle of each shape.
          boolean angleOutOfRange = Math.abs(l.get(i).mTheta - t.get(i).mTheta) / (2 * Math.PI) > threshold;
          boolean radiusOutOfRange = Math.abs(l.get(i).mRadius - t.get(i).mRadius) > threshold2;
          if (angleOutOfRange || radiusOutOfRange) {
            break;
          }
        }
        // i reaches count only when no entry broke the loop, meaning every angle and radius pair
        // was within tolerance.
        if (i >= count) {
          return true;
        }
      }
    }
    return false;
  }

  // For each point farthest from the centroid, describes every point by angle and relative distance to it.
  private List<List<PointScore>> getScore(List<PointF> pts) {
    List<List<PointScore>> scores = new ArrayList<List<PointScore>>();

    // Centroid of all points; the only caller passes more than two points, so the division below
    // never divides by zero.
    PointF average = new PointF(0, 0);
    for (PointF p : pts) {
      average.x += p.x;
      average.y += p.y;
    }
    average.x /= pts.size();
    average.y /= pts.size();

    // longest holds the largest squared distance seen so far; longestPoints holds every point
    // close enough to it to serve as a reference.
    float longest = 0.0f;
    List<PointF> longestPoints = new ArrayList<PointF>();
    for (PointF p : pts) {
      float distanceSq = (average.x - p.x) * (average.x - p.x) + (average.y - p.y) * (average.y - p.y);
      // The first point always resets the set; a later point more than about 5% farther
      // (longest/distanceSq < 0.95) replaces all candidates found so far.
      if (longest <= 0.0f || (distanceSq > 0.0f && longest / distanceSq < 0.95f)) {
        longestPoints.clear();
        longest = distanceSq;
        longestPoints.add(p);
        continue;
      }
      // Adds a point whose squared distance is within about 5% of longest, raising longest if the
      // point is slightly farther. Example with squared distances 10, 9.8, 5, 12: 10 starts the
      // set; 9.8 joins, since 9.8/10 = 0.98; 5 is ignored, since 5/10 = 0.5; 12 resets the set to
      // itself, since 10/12 ≈ 0.83 < 0.95.
      if (longest < distanceSq || distanceSq / longest > 0.95f) {
        longest = Math.max(longest, distanceSq);
        longestPoints.add(p);
      }
    }

    // One descriptor list is built for each candidate reference point, so near-ties in which point
    // is farthest do not make the match depend on rounding.
    for (PointF lb : longestPoints) {
      List<PointScore> usePoint = new ArrayList<PointScore>();
      for (PointF p : pts) {
        // The reference point scores angle 0 and radius 1, the smallest angle, so it sorts first
        // in its list.
        if (lb.equals(p)) {
          usePoint.add(new PointScore(0, 1));
          continue;
        }
        // Both vectors are measured from the centroid, which removes the shape's position;
        // dividing by the reference length below removes its scale.
        PointF lf = new PointF(p.x - average.x, p.y - average.y);
        PointF ln = new PointF(lb.x - average.x, lb.y - average.y);
        double lfa = Math.sqrt(lf.x * lf.x + lf.y * lf.y);
        double lna = Math.sqrt(ln.x * ln.x + ln.y * ln.y);
        // The cosine is clamped to [-1, 1] because rounding can push it slightly outside that
        // range, and Math.acos would then return NaN.
        double inner = Math.max(Math.min((lf.x * ln.x + lf.y * ln.y) / lfa / lna, 1.0), -1.0);
        // The sign of the cross product chooses the side, which extends the angle to the full
        // range [0, 2π). Example: reference vector (1, 0) and point vector (0, 1) give inner 0 and
        // outer -1, so theta = 2π - π/2 = 3π/2, with radius 1.
        double outer = Math.max(Math.min((lf.x * ln.y - lf.y * ln.x) / lfa / lna, 1.0), -1.0);
        // Because the side is taken from the cross product's sign, a mirrored shape yields
        // different angles and does not match its mirror image.
        double theta = outer >= 0 ? Math.acos(inner) : 2.0 * Math.PI - Math.acos(inner);
        usePoint.add(new PointScore(theta, lfa / lna));
      }
      // Sorting by angle, then by radius, makes each list independent of the order in which the
      // points were given. This lets checkMatchPoints compare two lists position by position.
      Collections.sort(usePoint);
      scores.add(usePoint);
    }
    return scores;
  }

  /**
   * Describes one point relative to a reference point: mTheta is the angle from the reference
   * direction around the centroid, in [0, 2π), and mRadius is its distance from the centroid
   * divided by the reference point's distance.
   */
  private class PointScore implements Comparable<PointScore> {
    double mTheta;
    double mRadius;

    PointScore(double theta, double radius) {
      mTheta = theta;
      mRadius = radius;
    }

    /**
     * Orders first by angle and then by radius, so points at the same angle still sort in a fixed
     * order.
     */
    public int compareTo(PointScore another) {
      if (mTheta < another.mTheta) {
        return -1;
      } else if (mTheta > another.mTheta) {
        return 1;
      }
      if (mRadius < another.mRadius) {
        return -1;
      } else if (mRadius > another.mRadius) {
        return 1;
      }
      return 0;
    }
  }

  // Registers the point layouts of the known stamps.
  public StampCheck() {
    // Each layout holds four grid points, and the first constructor argument equals the layout's
    // position in mCoordinatesPointsList. Because shapes are compared without regard to scale and
    // rotation, only the relative arrangement of the points matters.
    List<StampCoordinates> stampCoordinates1 = new ArrayList<StampCoordinates>();
    stampCoordinates1.clear();
    stampCoordinates1.add(new StampCoordinates(1, 0 + BASE_POINT_OFFSET_IN_GRID, 0));
    stampCoordinates1.add(new StampCoordinates(1, 3 + BASE_POINT_OFFSET_IN_GRID, 0));
    stampCoordinates1.add(new StampCoordinates(1, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates1.add(new StampCoordinates(1, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates1);
    List<StampCoordinates> stampCoordinates2 = new ArrayList<StampCoordinates>();
    stampCoordinates2.clear();
    stampCoordinates2.add(new StampCoordinates(2, 0, 0));
    stampCoordinates2.add(new StampCoordinates(2, 3, 0));
    stampCoordinates2.add(new StampCoordinates(2, 0, 4));
    stampCoordinates2.add(new StampCoordinates(2, 4, 4));
    mCoordinatesPointsList.add(stampCoordinates2);
    List<StampCoordinates> stampCoordinates3 = new ArrayList<StampCoordinates>();
    stampCoordinates3.clear();
    stampCoordinates3.add(new StampCoordinates(3, (-1) + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates3.add(new StampCoordinates(3, 2 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates3.add(new StampCoordinates(3, 3 + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates3.add(new StampCoordinates(3, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates3);
    List<StampCoordinates> stampCoordinates4 = new ArrayList<StampCoordinates>();
    stampCoordinates4.clear();
    stampCoordinates4.add(new StampCoordinates(4, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates4.add(new StampCoordinates(4, 1 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates4.add(new StampCoordinates(4, 4 + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates4.add(new StampCoordinates(4, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates4);
    List<StampCoordinates> stampCoordinates5 = new ArrayList<StampCoordinates>();
    stampCoordinates5.clear();
    stampCoordinates5.add(new StampCoordinates(5, 0 + BASE_POINT_OFFSET_IN_GRID, 0));
    stampCoordinates5.add(new StampCoordinates(5, 3 + BASE_POINT_OFFSET_IN_GRID, 0));
    stampCoordinates5.add(new StampCoordinates(5, 2 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates5.add(new StampCoordinates(5, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));

    mCoordinatesPointsList.add(stampCoordinates5);
    List<StampCoordinates> stampCoordinates6 = new ArrayList<StampCoordinates>();
    stampCoordinates6.clear();
    stampCoordinates6.add(new StampCoordinates(6, 1 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates6.add(new StampCoordinates(6, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates6.add(new StampCoordinates(6, (-2) + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates6.add(new StampCoordinates(6, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates6);
    List<StampCoordinates> stampCoordinates7 = new ArrayList<StampCoordinates>();
    stampCoordinates7.clear();
    stampCoordinates7.add(new StampCoordinates(7, (-1) + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates7.add(new StampCoordinates(7, 3 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates7.add(new StampCoordinates(7, 0 + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates7.add(new StampCoordinates(7, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates7);
    List<StampCoordinates> stampCoordinates8 = new ArrayList<StampCoordinates>();
    stampCoordinates8.clear();
    stampCoordinates8.add(new StampCoordinates(8, (-1) + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates8.add(new StampCoordinates(8, 2 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates8.add(new StampCoordinates(8, 0 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates8.add(new StampCoordinates(8, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates8);
    List<StampCoordinates> stampCoordinates9 = new ArrayList<StampCoordinates>();
    stampCoordinates9.clear();
    stampCoordinates9.add(new StampCoordinates(9, (-1) + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates9.add(new StampCoordinates(9, 2 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates9.add(new StampCoordinates(9, 0 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates9.add(new StampCoordinates(9, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates9);
    List<StampCoordinates> stampCoordinates10 = new ArrayList<StampCoordinates>();
    stampCoordinates10.clear();
    stampCoordinates10.add(new StampCoordinates(10, 3 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates10.add(new StampCoordinates(10, 0 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates10.add(new StampCoordinates(10, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates10.add(new StampCoordinates(10, 2 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates10);
    List<StampCoordinates> stampCoordinates11 = new ArrayList<StampCoordinates>();
    stampCoordinates11.clear();
    stampCoordinates11.add(new StampCoordinates(11, (-1) + BASE_POINT_OFFSET_IN_GRID, 0));
    stampCoordinates11.add(new StampCoordinates(11, 3 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates11.add(new StampCoordinates(11, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates11.add(new StampCoordinates(11, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates11);
    List<StampCoordinates> stampCoordinates12 = new ArrayList<StampCoordinates>();
    stampCoordinates12.clear();
    stampCoordinates12.add(new StampCoordinates(12, (-1) + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates12.add(new StampCoordinates(12, 2 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates12.add(new StampCoordinates(12, 3 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates12.add(new StampCoordinates(12, 1 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates12);
    List<StampCoordinates> stampCoordinates13 = new ArrayList<StampCoordinates>();
    stampCoordinates13.clear();
    stampCoordinates13.add(new StampCoordinates(13, 0 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates13.add(new StampCoordinates(13, 3 + BASE_POINT_OFFSET_IN_GRID, (-1) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates13.add(new StampCoordinates(13, (-1) + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates13.add(new StampCoordinates(13, 1 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates13);
    List<StampCoordinates> stampCoordinates14 = new ArrayList<StampCoordinates>();
    stampCoordinates14.clear();
    stampCoordinates14.add(new StampCoordinates(14, 0 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates14.add(new StampCoordinates(14, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates14.add(new StampCoordinates(14, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates14.add(new StampCoordinates(14, (-1) + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates14);
    List<StampCoordinates> stampCoordinates15 = new ArrayList<StampCoordinates>();
    stampCoordinates15.clear();
    stampCoordinates15.add(new StampCoordinates(15, 1 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates15.add(new StampCoordinates(15, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates15.add(new StampCoordinates(15, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates15.add(new StampCoordinates(15, 2 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates15);
    List<StampCoordinates> stampCoordinates16 = new ArrayList<StampCoordinates>();
    stampCoordinates16.clear();
    stampCoordinates16.add(new StampCoordinates(16, 2 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates16.add(new StampCoordinates(16, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates16.add(new StampCoordinates(16, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates16.add(new StampCoordinates(16, 3 + BASE_POINT_OFFSET_IN_GRID, 3 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates16);
    List<StampCoordinates> stampCoordinates17 = new ArrayList<StampCoordinates>();
    stampCoordinates17.clear();
    stampCoordinates17.add(new StampCoordinates(17, 1 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates17.add(new StampCoordinates(17, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates17.add(new StampCoordinates(17, (-2) + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates17.add(new StampCoordinates(17, 1 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates17);
    List<StampCoordinates> stampCoordinates18 = new ArrayList<StampCoordinates>();
    stampCoordinates18.clear();
    stampCoordinates18.add(new StampCoordinates(18, 1 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates18.add(new StampCoordinates(18, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates18.add(new StampCoordinates(18, 1 + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates18.add(new StampCoordinates(18, (-2) + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates18);
    List<StampCoordinates> stampCoordinates19 = new ArrayList<StampCoordinates>();
    stampCoordinates19.clear();
    stampCoordinates19.add(new StampCoordinates(19, 1 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates19.add(new StampCoordinates(19, 4 + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates19.add(new StampCoordinates(19, 1 + BASE_POINT_OFFSET_IN_GRID, 2 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates19.add(new StampCoordinates(19, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates19);
    List<StampCoordinates> stampCoordinates20 = new ArrayList<StampCoordinates>();
    stampCoordinates20.clear();
    stampCoordinates20.add(new StampCoordinates(20, 1 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates20.add(new StampCoordinates(20, 4 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates20.add(new StampCoordinates(20, 1 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates20.add(new StampCoordinates(20, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates20);
    List<StampCoordinates> stampCoordinates21 = new ArrayList<StampCoordinates>();
    stampCoordinates21.clear();
    stampCoordinates21.add(new StampCoordinates(21, 2 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates21.add(new StampCoordinates(21, (-1) + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates21.add(new StampCoordinates(21, 2 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates21.add(new StampCoordinates(21, 0 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates21);
    List<StampCoordinates> stampCoordinates22 = new ArrayList<StampCoordinates>();
    stampCoordinates22.clear();
    stampCoordinates22.add(new StampCoordinates(22, 2 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates22.add(new StampCoordinates(22, (-2) + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates22.add(new StampCoordinates(22, 2 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates22.add(new StampCoordinates(22, 0 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates22);
    List<StampCoordinates> stampCoordinates23 = new ArrayList<StampCoordinates>();
    stampCoordinates23.clear();
    stampCoordinates23.add(new StampCoordinates(23, 0 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates23.add(new StampCoordinates(23, 3 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates23.add(new StampCoordinates(23, 0 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates23.add(new StampCoordinates(23, 2 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates23);
    List<StampCoordinates> stampCoordinates24 = new ArrayList<StampCoordinates>();
    stampCoordinates24.clear();
    stampCoordinates24.add(new StampCoordinates(24, 0 + BASE_POINT_OFFSET_IN_GRID, (-2) + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates24.add(new StampCoordinates(24, 4 + BASE_POINT_OFFSET_IN_GRID, 0 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates24.add(new StampCoordinates(24, 0 + BASE_POINT_OFFSET_IN_GRID, 1 + BASE_POINT_OFFSET_IN_GRID));
    stampCoordinates24.add(new StampCoordinates(24, 2 + BASE_POINT_OFFSET_IN_GRID, 4 + BASE_POINT_OFFSET_IN_GRID));
    mCoordinatesPointsList.add(stampCoordinates24);

    // Created after the layouts, with threshold 0.05f, the same value checkMatchPoints falls back
    // to when no usable group is set.
    mStampGroups = new StampGroups(1, 0.05f, "1234");
  }

  /**
   * Immutable point of a registered layout, tagged with the layout id it was created with;
   * checkMatchStampNew reads only the x and y values.
   */
  public static class StampCoordinates {
    private long mStampGroupId;
    private float mX;
    private float mY;

    public StampCoordinates(long stampGroupId, float x, float y) {
      mStampGroupId = stampGroupId;
      mX = x;
      mY = y;
    }

    public long getStampGroupId() {
      return mStampGroupId;
    }

    public float getX() {
      return mX;
    }

    public float getY() {
      return mY;
    }
  }

  /**
   * Immutable group settings; this class reads only the threshold, which checkMatchPoints accepts
   * when it lies in [0, 1].
   */
  public static class StampGroups {
    private long mStampGroupId;
    private float mThreshold;
    private String mPasscode;

    public StampGroups(long stampGroupId, float threshold, String passcode) {
      mStampGroupId = stampGroupId;
      mThreshold = threshold;
      mPasscode = passcode;
    }

    public long getStampGroupId() {
      return mStampGroupId;
    }

    public float getThreshold() {
      return mThreshold;
    }

    public String getPasscode() {
      return mPasscode;
    }
  }
}
