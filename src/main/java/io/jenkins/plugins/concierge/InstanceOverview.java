/*
 * Builds a one-shot controller health snapshot in its constructor, and every field is filled there
 * once. It walks each job the viewer may read and tallies statuses via JobRef, then sorts those
 * refs newest-first to fill the capped drill-down lists. It also counts readable jobs under each
 * readable top-level folder, readable queue items, and executors on online computers. Plugin
 * totals are read only with SYSTEM_READ. Getters hand back the stored maps, lists and counts,
 * while the pie segments and gauge percentages are recomputed from those counts on each call.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.PluginWrapper;
import hudson.model.Computer;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.TopLevelItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jenkins.model.Jenkins;

/**
 * A point-in-time health snapshot of this controller, computed when it is
 * created. Only permission-visible jobs and queue items are counted.
 */
public final class InstanceOverview {

  /** Cap on each drill-down list. */
  static final int LIST_LIMIT = 8;

  /**
   * Pre-seeded in a fixed order so all six statuses are present, zero or not, and iterate in that
   * order.
   */
  private final Map<String, Integer> statusCounts = new LinkedHashMap<>();
  private final List<JobRef> failing = new ArrayList<>();
  private final List<JobRef> building = new ArrayList<>();
  private final List<JobRef> recent = new ArrayList<>();
  private final List<FolderSummary> folders = new ArrayList<>();

  private final int jobCount;
  private final int queueLength;

  private final int agentCount;
  private final int agentsOnline;
  private final int executors;
  private final int busyExecutors;

  /** False when the viewer holds no `Jenkins.SYSTEM_READ`, hiding {@code pluginCount}/{@code pluginUpdates}. */
  private final boolean pluginsVisible;
  private final int pluginCount;
  private final int pluginUpdates;

  private InstanceOverview(@NonNull Jenkins jenkins) {
    // Because every status JobRef.status can return is seeded here, the merge below only
    // increments existing entries.
    for (String status : List.of("failure", "unstable", "success", "aborted", "notbuilt", "disabled")) {
      statusCounts.put(status, 0);
    }
    List<JobRef> all = new ArrayList<>();
    for (Job<?, ?> job : jenkins.getAllItems(Job.class)) {
      if (!job.hasPermission(Item.READ)) {
        continue;
      }
      JobRef ref = new JobRef(job);
      all.add(ref);
      statusCounts.merge(ref.getStatus(), 1, Integer::sum);
    }
    jobCount = all.size();
    Comparator<JobRef> newestFirst =
        Comparator.comparingLong(JobRef::getLastBuildTime).reversed().thenComparing(JobRef::getFullName);
    // Sorting once before filling the lists makes each capped list hold the newest jobs. Equal
    // build times, such as never-built jobs at 0, fall back to full-name order, so the result is
    // deterministic.
    all.sort(newestFirst);
    for (JobRef ref : all) {
      // The three lists fill independently, so a failing job that is building appears in both.
      // Jobs past the cap are still counted in statusCounts.
      if (ref.getStatus().equals("failure") && failing.size() < LIST_LIMIT) {
        failing.add(ref);
      }
      if (ref.isBuilding() && building.size() < LIST_LIMIT) {
        building.add(ref);
      }
      // A time of 0 means the job has no last build, so never-built jobs stay out of the recent
      // list.
      if (ref.getLastBuildTime() > 0 && recent.size() < LIST_LIMIT) {
        recent.add(ref);
      }
    }

    for (TopLevelItem item : jenkins.getItems()) {
      if (item instanceof ItemGroup && item.hasPermission(Item.READ)) {
        String prefix = item.getFullName() + "/";
        // The trailing slash keeps folder "app" from counting "apple/x". startsWith also counts
        // jobs nested at any depth, but only readable ones, since it scans the filtered list.
        int inside = (int) all.stream().filter(ref -> ref.getFullName().startsWith(prefix)).count();
        folders.add(new FolderSummary(item.getFullDisplayName(), item.getUrl(), inside));
      }
    }
    // Sorted by display name, ignoring case.
    folders.sort(Comparator.comparing(FolderSummary::getName, String.CASE_INSENSITIVE_ORDER));

    int queued = 0;
    for (Queue.Item item : Queue.getInstance().getItems()) {
      // Queue items whose task is not an Item, or that the viewer cannot read, are left out of the
      // count.
      if (item.task instanceof Item task && task.hasPermission(Item.READ)) {
        queued++;
      }
    }
    queueLength = queued;

    int agents = 0, online = 0, totalExecutors = 0, busy = 0;
    // Offline computers still count toward agentCount but add no executors. The busy-executor
    // gauge therefore measures online capacity only.
    for (Computer computer : jenkins.getComputers()) {
      agents++;
      if (computer.isOnline()) {
        online++;
        totalExecutors += computer.countExecutors();
        busy += computer.countBusy();
      }
    }
    agentCount = agents;
    agentsOnline = online;
    executors = totalExecutors;
    busyExecutors = busy;

    // Without SYSTEM_READ both plugin counts stay 0. Views should test isPluginsVisible rather
    // than reading 0 as "no plugins".
    pluginsVisible = jenkins.hasPermission(Jenkins.SYSTEM_READ);
    if (pluginsVisible) {
      int activePlugins = 0;
      for (PluginWrapper plugin : jenkins.getPluginManager().getPlugins()) {
        if (plugin.isActive()) {
          activePlugins++;
        }
      }
      pluginCount = activePlugins;
      pluginUpdates = jenkins.getUpdateCenter().getUpdates().size();
    } else {
      pluginCount = 0;
      pluginUpdates = 0;
    }
  }

  /** Snapshot of the controller for the current user. */
  @NonNull
  public static InstanceOverview forCurrentUser() {
    return new InstanceOverview(Jenkins.get());
  }

  public int getJobCount() {
    return jobCount;
  }

  // statuses: success / unstable / failure / aborted / notbuilt / disabled.

  @NonNull
  public Map<String, Integer> getStatusCounts() {
    return statusCounts;
  }

  /**
   * Returns 0 for any key that was not seeded.
   */
  public int getCount(String status) {
    return statusCounts.getOrDefault(status, 0);
  }

  @NonNull
  public List<JobRef> getFailing() {
    return failing;
  }

  @NonNull
  public List<JobRef> getBuilding() {
    return building;
  }

  @NonNull
  public List<JobRef> getRecent() {
    return recent;
  }

  @NonNull
  public List<FolderSummary> getFolders() {
    return folders;
  }

  public int getQueueLength() {
    return queueLength;
  }

  public int getAgentCount() {
    return agentCount;
  }

  public int getAgentsOnline() {
    return agentsOnline;
  }

  public int getExecutors() {
    return executors;
  }

  public int getBusyExecutors() {
    return busyExecutors;
  }

  public boolean isPluginsVisible() {
    return pluginsVisible;
  }

  public int getPluginCount() {
    return pluginCount;
  }

  public int getPluginUpdates() {
    return pluginUpdates;
  }

  // ---- derived view data ----

  /** The health-bar <b>arcs</b> for the pie: one per status with its fraction of the whole, in stacking order. */
  @NonNull
  public List<Segment> getHealthSegments() {
    List<Segment> out = new ArrayList<>();
    // Guards the division below; an empty list means no pie is drawn.
    if (jobCount == 0) {
      return out;
    }
    double start = 0;
    // The pie order differs from the seeding order. Statuses with no jobs are skipped, so no
    // zero-width arcs appear. Example: 10 jobs with 6 success, 3 failure and 1 disabled give
    // success at start 0 width 60, failure at start 60 width 30, and disabled at start 90 width
    // 10.
    for (String status : List.of("success", "unstable", "failure", "aborted", "notbuilt", "disabled")) {
      int count = getCount(status);
      if (count == 0) {
        continue;
      }
      double width = 100.0 * count / jobCount;
      out.add(new Segment(status, count, start, width));
      start += width;
    }
    return out;
  }

  /** Busy executors as a whole percentage, for the gauge arc. */
  public int getBusyExecutorsPercent() {
    return percent(busyExecutors, executors);
  }

  /** Online agents as a whole percentage, for the gauge arc. */
  public int getAgentsOnlinePercent() {
    return percent(agentsOnline, agentCount);
  }

  private static int percent(int part, int whole) {
    // Rounds half up. For example, percent(3, 8) = round(37.5) = 38, and a whole of 0 yields 0
    // instead of dividing.
    return whole <= 0 ? 0 : (int) Math.round(100.0 * part / whole);
  }

  /**
   * One arc of the health pie, measured in units of 100: {@code width} is the
   * arc's length and {@code start} where it begins, right after the previous arc.
   */
  public static final class Segment {
    private final String status;
    private final int count;
    private final double start;
    private final double width;

    Segment(String status, int count, double start, double width) {
      this.status = status;
      this.count = count;
      this.start = start;
      this.width = width;
    }

    public String getStatus() {
      return status;
    }

    public int getCount() {
      return count;
    }

    /** Offset of the arc, out of 100 units. */
    public String getStart() {
      // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, e.g.
      // "33.333".
      return String.format(Locale.ROOT, "%.3f", start);
    }

    /** Arc length, out of 100 units. */
    public String getWidth() {
      return String.format(Locale.ROOT, "%.3f", width);
    }

    public String getLabel() {
      // The default covers "notbuilt" as well as any unexpected status string.
      switch (status) {
        case "success":
          return Messages.Overview_status_success();
        case "unstable":
          return Messages.Overview_status_unstable();
        case "failure":
          return Messages.Overview_status_failure();
        case "aborted":
          return Messages.Overview_status_aborted();
        case "disabled":
          return Messages.Overview_status_disabled();
        default:
          return Messages.Overview_status_notbuilt();
      }
    }
  }

  /** A top-level folder and how many permission-visible jobs live inside it. */
  public static final class FolderSummary {
    private final String name;
    private final String url;
    /**
     * Includes jobs in nested subfolders, not only direct children.
     */
    private final int jobCount;

    FolderSummary(String name, String url, int jobCount) {
      this.name = name;
      this.url = url;
      this.jobCount = jobCount;
    }

    public String getName() {
      return name;
    }

    public String getUrl() {
      return url;
    }

    public int getJobCount() {
      return jobCount;
    }
  }

}
