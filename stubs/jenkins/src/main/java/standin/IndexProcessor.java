/* Part of the stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package standin;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

/**
 * Writes the index the boot reads, as Jenkins's own index does: the binary names of the classes
 * marked {@code @Extension} into {@code META-INF/annotations/hudson.Extension}, and
 * {@code class#method} of the methods marked {@code @Initializer} into
 * {@code META-INF/annotations/hudson.init.Initializer}, one a line.
 */
@SupportedAnnotationTypes({"hudson.Extension", "hudson.init.Initializer"})
public class IndexProcessor extends AbstractProcessor {

    private final Set<String> extensions = new TreeSet<>();
    private final Set<String> initializers = new TreeSet<>();

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
        for (TypeElement annotation : annotations) {
            for (Element element : round.getElementsAnnotatedWith(annotation)) {
                if (element instanceof TypeElement type) {
                    extensions.add(binaryName(type));
                } else {
                    // Elements other than types always go to the initializer list; Jenkins also
                    // lets @Extension mark fields and methods, which its index records as
                    // extensions.
                    initializers.add(binaryName((TypeElement) element.getEnclosingElement()) + "#" + element.getSimpleName());
                }
            }
        }
        if (round.processingOver()) {
            write("hudson.Extension", extensions);
            write("hudson.init.Initializer", initializers);
        }
        return false;
    }

    private String binaryName(TypeElement type) {
        return processingEnv.getElementUtils().getBinaryName(type).toString();
    }

    private void write(String annotation, Set<String> entries) {
        try (Writer out = processingEnv.getFiler()
                .createResource(StandardLocation.CLASS_OUTPUT, "", "META-INF/annotations/" + annotation)
                .openWriter()) {
            for (String entry : entries) {
                // One name a line; SezPoz, which builds Jenkins's index, writes serialized entries
                // that also carry the annotation's values.
                out.write(entry + "\n");
            }
        } catch (IOException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Cannot write the index: " + e);
        }
    }
}
