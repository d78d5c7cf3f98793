/*
 * The requests of the Concierge overview page: learning-path progress, the guided tours and the
 * assistant drawer. The page's URLs come from the data- attributes of #concierge; every POST
 * carries the crumb that Jenkins's layout puts on document.head.
 */
(function () {
    "use strict";

    var page = document.getElementById("concierge");
    if (!page) {
        return;
    }
    // The context path of Jenkins ("" or e.g. "/jenkins") and the URL of this page, ending in "/".
    var root = page.getAttribute("data-root") || "";
    var base = page.getAttribute("data-base");

    /** A new element with an optional class and text; text is always set as text, never as markup. */
    function el(tag, cls, text) {
        var e = document.createElement(tag);
        if (cls) {
            e.className = cls;
        }
        if (text != null) {
            e.textContent = text;
        }
        return e;
    }

    /** A link to a context-relative Jenkins URL such as "job/app/". */
    function link(url, text) {
        var a = el("a", null, text);
        a.href = root + "/" + url;
        return a;
    }

    /** Reads a JSON answer; anything else (an error page) becomes {"status":"error","message"}. */
    function read(response) {
        return response.text().then(function (text) {
            try {
                return JSON.parse(text);
            } catch (e) {
                return {status: "error", message: "Request failed (" + response.status + ")"};
            }
        }, function () {
            return {status: "error", message: "Request failed (" + response.status + ")"};
        });
    }

    function failed() {
        return {status: "error", message: "Jenkins could not be reached."};
    }

    function get(url) {
        return fetch(url, {credentials: "same-origin"}).then(read, failed);
    }

    /** POSTs form-encoded parameters with the crumb header. */
    function post(url, params) {
        var headers = {"Content-Type": "application/x-www-form-urlencoded"};
        var crumbHeader = document.head.getAttribute("data-crumb-header");
        var crumbValue = document.head.getAttribute("data-crumb-value");
        if (crumbHeader && crumbValue) {
            headers[crumbHeader] = crumbValue;
        }
        return fetch(url, {
            method: "POST",
            credentials: "same-origin",
            headers: headers,
            body: new URLSearchParams(params).toString()
        }).then(read, failed);
    }

    // ---- Learning paths: a done checkbox per step ----

    page.querySelectorAll("input[data-step]").forEach(function (box) {
        box.addEventListener("change", function () {
            var item = box.closest("li");
            var error = item.querySelector(".concierge-error");
            error.textContent = "";
            post(base + "progress", {step: box.getAttribute("data-step"), done: box.checked}).then(function (r) {
                if (r.status !== "ok") {
                    // Not recorded: put the box back as it was.
                    box.checked = !box.checked;
                    error.textContent = r.message;
                }
                var path = box.closest(".concierge-path");
                var count = path.querySelector(".concierge-done-count");
                if (count) {
                    count.textContent = path.querySelectorAll("input[data-step]:checked").length;
                }
            });
        });
    });

    // ---- Guided tours ----

    var tour = document.getElementById("concierge-tour");
    var tourError = document.getElementById("concierge-tour-error");
    var steps = [];
    var at = 0;

    function showStep() {
        var step = steps[at];
        document.getElementById("concierge-tour-count").textContent = "Step " + (at + 1) + " of " + steps.length;
        document.getElementById("concierge-tour-step").textContent = step.title;
        document.getElementById("concierge-tour-text").textContent = step.text;
        document.getElementById("concierge-tour-link").href = root + "/" + step.url;
        document.getElementById("concierge-tour-back").disabled = at === 0;
        document.getElementById("concierge-tour-next").disabled = at === steps.length - 1;
    }

    if (tour) {
        page.querySelectorAll("button[data-tour]").forEach(function (button) {
            button.addEventListener("click", function () {
                tourError.textContent = "";
                get(base + "tour?id=" + encodeURIComponent(button.getAttribute("data-tour"))).then(function (r) {
                    if (r.status !== "ok" || !r.data.steps.length) {
                        tour.hidden = true;
                        tourError.textContent = r.message || "This tour has nothing to show.";
                        return;
                    }
                    document.getElementById("concierge-tour-title").textContent = r.data.title;
                    steps = r.data.steps;
                    at = 0;
                    showStep();
                    tour.hidden = false;
                });
            });
        });
        document.getElementById("concierge-tour-back").addEventListener("click", function () {
            at = Math.max(0, at - 1);
            showStep();
        });
        document.getElementById("concierge-tour-next").addEventListener("click", function () {
            at = Math.min(steps.length - 1, at + 1);
            showStep();
        });
        document.getElementById("concierge-tour-close").addEventListener("click", function () {
            tour.hidden = true;
        });
    }

    // ---- The assistant drawer ----

    var drawer = document.getElementById("concierge-assistant");
    if (!drawer) {
        return;
    }
    var log = document.getElementById("concierge-log");
    var form = document.getElementById("concierge-ask");
    var input = form.querySelector("textarea");

    function add(node) {
        log.appendChild(node);
        log.scrollTop = log.scrollHeight;
        return node;
    }

    function addQuestion(text) {
        add(el("div", "concierge-question", text));
    }

    function addError(message) {
        add(el("div", "concierge-error", message));
    }

    /** The links to the jobs named in an answer. */
    function links(list) {
        var ul = el("ul", "concierge-links");
        list.forEach(function (l) {
            ul.appendChild(el("li")).appendChild(link(l.url, l.name));
        });
        return ul;
    }

    /** An answer of ask, or an assistant turn of history. */
    function addAnswer(r) {
        var box = el("div", "concierge-answer");
        box.appendChild(el("div", "concierge-text", r.answer != null ? r.answer : r.text));
        if (r.links && r.links.length) {
            box.appendChild(links(r.links));
        }
        if (r.tools && r.tools.length) {
            box.appendChild(el("p", "concierge-tools", "Tools used: " + r.tools.join(", ")));
        }
        (r.proposals || []).forEach(function (p) {
            box.appendChild(proposal(p));
        });
        add(box);
    }

    /** A proposed build the user confirms or cancels. */
    function proposal(p) {
        var card = el("div", "concierge-proposal");
        var head = card.appendChild(el("p"));
        head.appendChild(el("strong", null, p.kind === "rebuild" ? "Rebuild " : "Build "));
        head.appendChild(p.url ? link(p.url, p.job) : el("span", null, p.job));
        if (p.fromBuild != null) {
            head.appendChild(el("span", null, " from build #" + p.fromBuild));
        }
        if (p.parameters && p.parameters.length) {
            var ul = card.appendChild(el("ul"));
            p.parameters.forEach(function (param) {
                ul.appendChild(el("li", null, param.name + "=" + param.value));
            });
        }
        var confirm = card.appendChild(el("button", "jenkins-button jenkins-button--primary", "Confirm"));
        var cancel = card.appendChild(el("button", "jenkins-button", "Cancel"));
        var result = card.appendChild(el("p"));
        confirm.type = cancel.type = "button";

        function settle(action, done) {
            confirm.disabled = cancel.disabled = true;
            post(base + "assistant/" + action, {id: p.id}).then(function (r) {
                result.textContent = "";
                if (r.status !== "ok") {
                    result.className = "concierge-error";
                    result.textContent = r.message;
                    return;
                }
                done(r);
            });
        }
        confirm.addEventListener("click", function () {
            settle("confirm", function (r) {
                result.appendChild(el("span", null, "Queued: "));
                result.appendChild(r.url ? link(r.url, r.job) : el("span", null, r.job));
            });
        });
        cancel.addEventListener("click", function () {
            settle("cancel", function () {
                result.textContent = "Cancelled.";
            });
        });
        return card;
    }

    /** The path of the page the user is on, below the context path. */
    function currentPage() {
        var path = location.pathname;
        if (root && path.indexOf(root) === 0) {
            path = path.substring(root.length);
        }
        return path.replace(/^\/+/, "");
    }

    function loadHistory() {
        get(base + "assistant/history").then(function (r) {
            log.textContent = "";
            if (r.status !== "ok") {
                addError(r.message);
                return;
            }
            r.turns.forEach(function (turn) {
                if (turn.role === "user") {
                    addQuestion(turn.text);
                } else {
                    addAnswer(turn);
                }
            });
        });
    }

    document.getElementById("concierge-assistant-open").addEventListener("click", function () {
        drawer.hidden = !drawer.hidden;
        if (!drawer.hidden) {
            loadHistory();
            input.focus();
        }
    });
    document.getElementById("concierge-close").addEventListener("click", function () {
        drawer.hidden = true;
    });
    document.getElementById("concierge-reset").addEventListener("click", function () {
        post(base + "assistant/reset", {}).then(function (r) {
            log.textContent = "";
            if (r.status !== "ok") {
                addError(r.message);
            }
        });
    });
    form.addEventListener("submit", function (event) {
        event.preventDefault();
        var question = input.value.trim();
        if (!question) {
            return;
        }
        addQuestion(question);
        input.value = "";
        var waiting = add(el("div", "concierge-waiting", "Thinking…"));
        var ask = form.querySelector("button[type=submit]");
        ask.disabled = true;
        post(base + "assistant/ask", {question: question, page: currentPage()}).then(function (r) {
            waiting.remove();
            ask.disabled = false;
            if (r.status !== "ok") {
                addError(r.message);
            } else {
                addAnswer(r);
            }
        });
    });
})();
