package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.BallColor;
import hudson.model.Job;
import hudson.model.Run;

/** A lightweight job reference for the overview statistics lists. */
public final class JobRef {
  private final String fullName;
  private final String displayName;
  private final String url;
  private final String status;
  private final boolean building;
  private final long lastBuildTime;

  JobRef(@NonNull Job<?, ?> job) {
    this.fullName = job.getFullName();
    this.displayName = job.getFullDisplayName();
    this.url = url(job);
    this.status = status(job.getIconColor());
    this.building = job.isBuilding();
    Run<?, ?> last = job.getLastBuild();
    // 0 stands for "never built". InstanceOverview relies on this to sort such jobs last and keep
    // them out of the recent list.
    this.lastBuildTime = last == null ? 0 : last.getTimeInMillis();
  }

  /** The parent's URL followed by the job's short URL. */
  @NonNull
  static String url(@NonNull Job<?, ?> job) {
    // Built from the parent's URL, so a job inside a folder links under that folder's path.
    return job.getParent().getUrl() + job.getShortUrl();
  }

  /** The stat-table status key matching a job's (possibly animated) ball color. */
  @NonNull
  static String status(@CheckForNull BallColor color) {
    // A job with no ball color counts as never built.
    if (color == null) {
      return "notbuilt";
    }
    // noAnime maps the animated variant shown while building to its plain color, so a running job
    // keeps its previous result's status.
    switch (color.noAnime()) {
      case BLUE:
        return "success";
      case YELLOW:
        return "unstable";
      case RED:
        return "failure";
      case ABORTED:
        return "aborted";
      case DISABLED:
        return "disabled";
      default: // GREY and variants that never built
        return "notbuilt";
    }
  }

  @NonNull
  public String getFullName() {
    return fullName;
  }

  @NonNull
  public String getDisplayName() {
    return displayName;
  }

  @NonNull
  public String getUrl() {
    return url;
  }

  /** {@code success} / {@code failure} / {@code unstable} / {@code aborted} / {@code notbuilt} / {@code disabled}. */
  @NonNull
  public String getStatus() {
    return status;
  }

  public boolean isBuilding() {
    return building;
  }

  public long getLastBuildTime() {
    return lastBuildTime;
  }
}
